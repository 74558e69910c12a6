package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; missing name, phone or roles fall back to their declared
 * defaults.
 */
@Serializable
data class RequestUser(
    @Serializable(with = LenientStringSerializer::class)
    val id: String,
    val name: String = "",
    val phone: String? = null,
    val roles: List<String> = emptyList(),
)
