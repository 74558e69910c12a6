/*
 * Serializable pairing of a session with a clock offset that defaults to zero, and toString prints
 * only the user id.
 */
package com.velnerio.core.server

import com.velnerio.core.server.model.SessionResponse

import kotlinx.serialization.Serializable

@Serializable
data class StoredSession(
    val session: SessionResponse,
    val clockOffsetMillis: Long = 0L,
) {
    override fun toString(): String = "StoredSession(user=${session.user.id})"
}
