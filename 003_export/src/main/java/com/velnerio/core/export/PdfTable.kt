package com.velnerio.core.export

/**
 * A grid of rows for a PDF report. All cells are strings.
 *
 * @property weights relative width of each column
 * @property alignRight column indices that are right-aligned
 * @property totals optional footer row
 */
data class PdfTable(
    val headers: List<String>,
    val rows: List<List<String>>,
    val weights: List<Float> = headers.map { 1f },
    val alignRight: Set<Int> = emptySet(),
    val totals: List<String>? = null,
)
