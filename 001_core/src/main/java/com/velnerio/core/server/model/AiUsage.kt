/*
 * Holds a serializable usage summary: a total decoded through LenientLongSerializer and three
 * breakdown lists, each falling back to zero or empty when absent.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class AiUsage(
    @Serializable(with = LenientLongSerializer::class) val totalKrw: Long = 0,
    val byUser: List<UsageByUser> = emptyList(),
    val byFeature: List<UsageByFeature> = emptyList(),
    val byDay: List<UsageByDay> = emptyList(),
)
