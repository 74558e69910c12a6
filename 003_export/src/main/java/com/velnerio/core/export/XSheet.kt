package com.velnerio.core.export

/**
 * A single worksheet: [columns] with headers, [rows] of cells, and an optional [totalsRow].
 */
data class XSheet(
    /** Sheet name inside the workbook. */
    val name: String,
    val columns: List<XColumn>,
    val rows: List<List<XCell>>,
    /** Optional title. */
    val title: String? = null,
    /** Optional totals row. */
    val totalsRow: List<XCell>? = null,
    val freezeHeader: Boolean = true,
)
