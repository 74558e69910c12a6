/*
 * Holds the data submitted for initial setup as a serializable payload, and its toString hides
 * every field value.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Only privacyVersion has a default, so decoding a payload that lacks any other field fails.
 */
@Serializable
data class SetupRequest(
    val setupCode: String,
    val loginId: String,
    val password: String,
    val name: String,
    val phone: String,
    val birthDate: String,
    val agreePrivacy: Boolean,
    val agreeAge14: Boolean,    // 만 14세 이상 확인
    val privacyVersion: String? = null,
    val device: DeviceInfo,
) {
    // 비밀번호·개인정보가 로그에 남지 않도록 가림
    override fun toString() = "SetupRequest(***)"
}
