/*
 * Serializable error payload where every field defaults to null and may be absent;
 * retryAfterSeconds goes through LenientLongSerializer, so unreadable values become 0.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Nested as the error field of ErrorEnvelope.
 */
@Serializable
data class ErrorBody(
    val code: String? = null,
    val message: String? = null,
    val reason: String? = null,
    @SerialName("retryAfterSeconds")
    @Serializable(with = LenientLongSerializer::class) val retryAfterSeconds: Long? = null,
    val details: JsonObject? = null
)
