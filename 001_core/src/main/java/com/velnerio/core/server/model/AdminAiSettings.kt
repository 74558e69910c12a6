/*
 * Serializable admin AI settings, where missing key and limits get fresh defaults and krwPerUsd
 * and keyTest become null.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminAiSettings(
    val key: AiKeyInfo = AiKeyInfo(),
    val limits: AiLimits = AiLimits(),
    @Serializable(LenientLongSerializer::class) val krwPerUsd: Long? = null,
    val keyTest: AiKeyTest? = null,
)
