/*
 * Wraps an optional ErrorBody under the key error; a missing key decodes to null.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorEnvelope(
    val error: ErrorBody? = null
)
