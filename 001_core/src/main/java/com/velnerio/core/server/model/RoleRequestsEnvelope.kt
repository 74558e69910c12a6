/*
 * Wraps RoleRequest items under requests; a missing field decodes as empty.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleRequestsEnvelope(
    val requests: List<RoleRequest> = emptyList(),
)
