package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * 본인 AI 사용량(원) + 일/월 한도.
 */
@Serializable
data class MyAiStatus(
    val available: Boolean = false,
    val reason: String? = null,
    @Serializable(with = LenientLongSerializer::class)
    val todayKrw: Long = 0L,
    @Serializable(with = LenientLongSerializer::class)
    val monthKrw: Long = 0L,
    @Serializable(with = LenientLongSerializer::class)
    val dailyLimitKrw: Long? = null,
    @Serializable(with = LenientLongSerializer::class)
    val monthlyLimitKrw: Long? = null,
)
