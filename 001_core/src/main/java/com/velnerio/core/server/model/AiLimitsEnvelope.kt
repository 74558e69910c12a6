package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

// Wraps [AiLimits] under a `limits` key; a missing key decodes as
// `AiLimits()` with empty role and user maps.
@Serializable
data class AiLimitsEnvelope(
    val limits: AiLimits = AiLimits(),
)
