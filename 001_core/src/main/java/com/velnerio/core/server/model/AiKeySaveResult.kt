/*
 * Serializable outcome of saving a key; absent fields decode as saved, with no test result.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class AiKeySaveResult(
    val key: AiKeyInfo = AiKeyInfo(),
    val saved: Boolean = true,
    val test: AiKeyTest? = null,
)
