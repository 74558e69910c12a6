/*
 * Describes one stored media item for kotlinx serialization; every field except id has a default,
 * so payloads that omit those keys still decode, and size, durationMs and createdAt are read
 * through custom serializers.
 */
package com.velnerio.core.server

import com.velnerio.core.server.model.EpochMillisSerializer
import com.velnerio.core.server.model.LenientLongSerializer
import kotlinx.serialization.Serializable

/**
 * When keys are absent, kind falls back to MediaKind.IMAGE, size, width, height and durationMs
 * stay null, and createdAt becomes 0L.
 */
@Serializable
data class MediaInfo(
    val id: String,
    val kind: String = MediaKind.IMAGE,
    val purpose: String = "",
    val contentType: String = "",
    @Serializable(with = LenientLongSerializer::class) val size: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    @Serializable(with = LenientLongSerializer::class) val durationMs: Long? = null,
    val hasOriginal: Boolean = false,
    val hasClean: Boolean = false,
    val hasThumb: Boolean = false,
    @Serializable(with = EpochMillisSerializer::class) val createdAt: Long = 0L,
)
