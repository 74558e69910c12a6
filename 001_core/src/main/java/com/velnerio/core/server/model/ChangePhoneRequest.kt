/*
 * Serializable phone-change payload pairing a phone number with the password.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** Смена телефона (нужен пароль). */
@Serializable
data class ChangePhoneRequest(
    val phone: String,
    val password: String,
) {
    /**
     * Both fields are masked in the toString output, including the phone.
     */
    override fun toString(): String = "ChangePhoneRequest(***)"
}
