/*
 * Serializable request body that wraps a single refresh token string.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String) {
    // refreshToken 값을 가린 toString.
    override fun toString(): String = "RefreshRequest(***)"
}
