package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** Signup payload. Carries the live PII claims — the hand-written [toString] redacts them so the
 *  implicit data-class toString can't leak them via a log line. */
@Serializable
data class SignupRequest(
    val loginId: String,
    val password: String,
    val name: String,
    val phone: String,
    val birthDate: String,
    val agreePrivacy: Boolean,
    val agreeAge14: Boolean,
    val privacyVersion: String? = null,
    val device: DeviceInfo,
) {
    /**
     * Every field is hidden, consent flags and device included; JSON serialization never calls
     * toString, so payloads stay whole.
     */
    override fun toString(): String = "SignupRequest(***)"
}
