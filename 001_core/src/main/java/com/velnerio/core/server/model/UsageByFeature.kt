package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** 기능별 사용량 집계. */
@Serializable
data class UsageByFeature(
    val feature: String = "",
    @Serializable(with = LenientLongSerializer::class)
    val krw: Long = 0,
    @Serializable(with = LenientLongSerializer::class)
    val requests: Long = 0,
)
