package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * An empty JSON object decodes as needed = false, meaning no setup.
 */
@Serializable
data class SetupStatus(
    val needed: Boolean = false,   // 초기 설정이 필요하면 true
)
