/*
 * menusOf leniently decodes a config body into the nested Desktop class and returns its menus.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** 설정 문자열(JSON)에서 추출하는 데스크톱 메뉴 설정. */
@Serializable
data class MeDesktopConfig(
    val desktop: Desktop? = null,
) {
    @Serializable
    data class Desktop(
        val menus: List<String> = emptyList(),
    )

    companion object {
        private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

        fun menusOf(configBody: String): List<String>? {
            // Malformed input or a missing desktop returns null, while a desktop without menus
            // returns an empty list.
            val parsed = runCatching { json.decodeFromString(serializer(), configBody) }.getOrNull()
            return parsed?.desktop?.menus
        }
    }
}
