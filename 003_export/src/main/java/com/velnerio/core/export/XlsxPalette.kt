package com.velnerio.core.export

/**
 * Shared color palette for exported spreadsheets. Colors are ARGB hex
 * (alpha first), matching OOXML `argb` attributes.
 */
object XlsxPalette {
    /**
     * Every value starts with alpha FF, so all colors are fully opaque.
     */
    const val TEXT = "FF191F28"
    const val HEADER_TEXT = "FF333D4B"
    const val HEADER_FILL = "FFF2F4F6"
    const val TOTALS_FILL = "FFE8F3FF"
    const val ACCENT = "FF3182F6"
    const val GRID = "FFD1D6DB"
}
