package com.velnerio.core.server

import kotlinx.serialization.json.Json

/** Lenient JSON used for server API bodies. */
val ServerJson: Json = Json {
    ignoreUnknownKeys = true
    // Null properties are omitted when encoding; encodeDefaults still writes non-null default
    // values.
    explicitNulls = false
    encodeDefaults = true
    isLenient = true
    /* Nulls for non-nullable fields and unknown enum values fall back to
     * the property's default instead of failing the decode. */
    coerceInputValues = true
}
