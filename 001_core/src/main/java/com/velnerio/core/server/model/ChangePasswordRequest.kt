/*
 * Serializable password-change payload carrying the current password, the new password and the
 * device info.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** Смена пароля (нужен текущий пароль). */
@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
    val device: DeviceInfo,
) {
    /**
     * Every field is masked, so the toString output never contains either password.
     */
    override fun toString(): String = "ChangePasswordRequest(***)"
}
