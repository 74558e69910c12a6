/*
 * Holds optional daily and monthly KRW limits, decoded through LenientLongSerializer; an absent
 * field stays null.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class AiLimit(
    @Serializable(with = LenientLongSerializer::class) val dailyKrw: Long? = null,
    @Serializable(with = LenientLongSerializer::class) val monthlyKrw: Long? = null,
)
