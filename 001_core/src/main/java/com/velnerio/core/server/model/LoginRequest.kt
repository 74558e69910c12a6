/*
 * Serializable login payload holding the login id, password and device info, all hidden by
 * toString.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val loginId: String,
    val password: String,
    val device: DeviceInfo,
) {
    // toString에서 자격증명을 가린다.
    override fun toString(): String = "LoginRequest(***)"
}
