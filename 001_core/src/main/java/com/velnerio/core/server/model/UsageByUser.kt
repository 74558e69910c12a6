/*
 * Holds one user's usage totals as decoded from server JSON.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty or zero.
 */
@Serializable
data class UsageByUser(
    @Serializable(with = LenientStringSerializer::class) val userId: String = "",
    val name: String = "",
    @Serializable(with = LenientLongSerializer::class) val krw: Long = 0L,
    @Serializable(with = LenientLongSerializer::class) val requests: Long = 0L,
)
