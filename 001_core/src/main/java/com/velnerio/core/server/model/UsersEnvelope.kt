/*
 * Serializable wrapper for a list of users; a missing users field decodes as an empty list.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable data class UsersEnvelope(val users: List<User> = emptyList())
