/*
 * Serializable result of a login ID check; absent fields decode as unavailable with a null reason.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginIdCheck(
    val available: Boolean = false,
    val reason: String? = null,
)
