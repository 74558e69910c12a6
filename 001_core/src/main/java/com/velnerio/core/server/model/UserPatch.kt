/*
 * Carries a required version plus optional user field changes; every other field defaults to null
 * when it is absent from the serialized input.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails if version is missing.
 */
@Serializable
data class UserPatch(
    @Serializable(with = LenientLongSerializer::class)
    val version: Long,
    val name: String? = null,
    val phone: String? = null,
    val birthDate: String? = null,
    val roles: List<String>? = null,
    val permOverrides: Map<String, Boolean>? = null,
    val status: String? = null,
) {
    // Leaves out name, phone, birth date and permission overrides.
    override fun toString(): String = "UserPatch(version=$version, roles=$roles, status=$status)"
}
