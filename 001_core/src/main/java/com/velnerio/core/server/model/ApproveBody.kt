/*
 * Serializable approval body with an optional map of permission overrides, whose values may also
 * be null.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class ApproveBody(
    val permOverrides: Map<String, Boolean?>? = null,
)
