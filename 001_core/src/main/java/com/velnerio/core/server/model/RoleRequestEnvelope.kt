/*
 * Wraps one RoleRequest under a request field for kotlinx serialization.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleRequestEnvelope(
    val request: RoleRequest,
)
