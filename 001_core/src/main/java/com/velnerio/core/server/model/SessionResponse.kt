/*
 * Carries a session's tokens, their expiry times and its user; a missing refreshExpiresAt decodes
 * as 0.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val accessToken: String,
    @Serializable(with = EpochMillisSerializer::class)
    val accessExpiresAt: Long,
    val refreshToken: String,
    @Serializable(with = EpochMillisSerializer::class)
    val refreshExpiresAt: Long = 0L,
    val user: User,
) {
    /**
     * Masks both tokens and shows only the user's id, so token values never appear in printed
     * output.
     */
    override fun toString(): String = "SessionResponse(accessToken=***, refreshToken=***, user=${user.id})"
}
