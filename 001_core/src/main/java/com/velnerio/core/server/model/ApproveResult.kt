/*
 * Serializable result holding a RoleRequest and an optional User, which defaults to null.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class ApproveResult(val request: RoleRequest, val user: User? = null)
