package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** Status of the AI key: whether one is set, its last four characters, and when and by whom it was set. */
@Serializable
data class AiKeyInfo(
    val set: Boolean = false,
    val last4: String? = null,
    @Serializable(with = EpochMillisSerializer::class) val setAt: Long? = null,
    val setByName: String? = null,
)
