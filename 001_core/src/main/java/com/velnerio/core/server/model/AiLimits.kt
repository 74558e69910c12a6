package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Per-role and per-user AI request limits.
 *
 * Both maps default to empty when the field is missing from the wire format.
 */
@Serializable
data class AiLimits(
    /** role -> limits for everyone in that role. */
    val roles: Map<String, AiLimit> = emptyMap(),

    /** user -> per-user limits; a value may be null. */
    val users: Map<String, AiLimit?> = emptyMap(),
)
