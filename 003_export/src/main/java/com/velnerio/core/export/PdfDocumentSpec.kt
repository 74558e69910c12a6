package com.velnerio.core.export

/** 문서 스펙. */
data class PdfDocumentSpec(
    val title: String,
    val subtitle: String? = null,
    val blocks: List<PdfBlock>,
    val footer: String = "FLEX HELPER",
)
