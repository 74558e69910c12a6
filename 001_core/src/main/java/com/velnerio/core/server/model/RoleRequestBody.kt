/*
 * Serializable payload with a required role and an optional note, null if omitted.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleRequestBody(
    val role: String,
    val note: String? = null,
)
