package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** API 키 주입 본문. toString은 마스킹되어 로그에 남지 않는다. */
@Serializable
data class AiKeyBody(val key: String) {
    /**
     * Replaces the generated data-class toString, which would print the raw key.
     */
    override fun toString(): String = "AiKeyBody(***)"
}
