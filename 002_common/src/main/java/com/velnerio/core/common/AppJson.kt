package com.velnerio.core.common

import kotlinx.serialization.json.Json

/** 공용 Json 인스턴스 (필드 누락·형식 변화에 관대). */
val AppJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    isLenient = true
    // Null or unknown enum input falls back to the property default.
    coerceInputValues = true
}
