/*
 * Serializable wrapper for a list of LoginDevice entries, which decodes to an empty list when the
 * field is absent.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginDevicesEnvelope(val devices: List<LoginDevice> = emptyList())
