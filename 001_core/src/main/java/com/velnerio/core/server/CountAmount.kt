package com.velnerio.core.server

import kotlinx.serialization.Serializable

/**
 * A count together with an amount; both default to zero.
 */
@Serializable
public data class CountAmount(
    val count: Long = 0,
    val amount: Long = 0,
) {
    /**
     * Each field is summed separately, and Long addition wraps on overflow without an error.
     */
    public operator fun plus(other: CountAmount): CountAmount =
        CountAmount(count = count + other.count, amount = amount + other.amount)
}
