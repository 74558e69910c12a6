/*
 * Serializable outcome of a key test; absent fields decode as a failed test with null details.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * ms and at decode through custom serializers instead of the default Long one.
 */
@Serializable
data class AiKeyTest(
    val ok: Boolean = false,
    @Serializable(with = LenientLongSerializer::class) val ms: Long? = null,
    @Serializable(with = EpochMillisSerializer::class) val at: Long? = null,
    val reason: String? = null,
    val message: String? = null,
)
