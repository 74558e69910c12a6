/*
 * Wraps a User under the JSON key user, which has no default.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class UserEnvelope(val user: User)
