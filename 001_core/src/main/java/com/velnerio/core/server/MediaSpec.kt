package com.velnerio.core.server

/**
 * Description of one media asset: its id, kind, purpose, content type,
 * optional dimensions / duration, and extra [headers].
 */
data class MediaSpec(
    val id: String,
    val kind: String,
    val purpose: String,                  // MediaPurpose
    val contentType: String,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val headers: Map<String, String> = emptyMap(),
)
