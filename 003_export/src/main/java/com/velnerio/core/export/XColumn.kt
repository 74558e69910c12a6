package com.velnerio.core.export

/** A header-bearing column. [widthChars] is the column width in characters. */
data class XColumn(val header: String, val widthChars: Int = 14)
