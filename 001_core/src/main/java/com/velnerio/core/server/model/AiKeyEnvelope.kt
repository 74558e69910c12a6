/*
 * Wraps AI key status for serialization, defaulting to an unset AiKeyInfo.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class AiKeyEnvelope(val key: AiKeyInfo = AiKeyInfo())
