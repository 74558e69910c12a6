/*
 * Lists the closed set of block kinds that make up a document body; because the interface is
 * sealed, a when that covers every kind needs no else branch.
 */
package com.velnerio.core.export

import java.io.File

/** 문서 블록. */
sealed interface PdfBlock {
    data class Heading(val text: String) : PdfBlock
    data class Paragraph(val text: String) : PdfBlock
    /** 집계/요약 key-value. */
    data class KeyValues(val pairs: List<Pair<String, String>>) : PdfBlock
    data class Table(val table: PdfTable) : PdfBlock
    /** 사진 1장. 최대 높이는 [maxHeightPt](기본 420pt). */
    data class Image(val file: File, val caption: String? = null, val maxHeightPt: Float = 420f) : PdfBlock
    /**
     * Carries no data, so a single object stands for every page break.
     */
    data object PageBreak : PdfBlock
}
