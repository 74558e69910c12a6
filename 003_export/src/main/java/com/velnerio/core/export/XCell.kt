/*
 * Models a worksheet cell as exactly one of four variants: text, number, date or empty.
 */
package com.velnerio.core.export

import java.time.LocalDate

/** A single worksheet cell. */
sealed interface XCell {
    data class Text(val value: String) : XCell
    /**
     * Format defaults to General when none is given.
     */
    data class Num(val value: Double, val format: NumFormat = NumFormat.General) : XCell
    data class Date(val value: LocalDate) : XCell
    data object Empty : XCell
}
