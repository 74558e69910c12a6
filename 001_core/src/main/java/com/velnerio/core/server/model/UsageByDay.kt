/*
 * Pairs a date string with a Long krw total; missing fields decode to an empty date and zero.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class UsageByDay(
    val date: String = "",
    @Serializable(with = LenientLongSerializer::class)
    val krw: Long = 0,
)
