package com.velnerio.core.server

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

/** Json instance shared with the server API layer. */
public val serverClientJson: Json get() = serverJson

/** Convenience verbs over [ServerClient.request]; callers pass the concrete response type argument. */
public suspend inline fun <reified T : Any> ServerClient.get(
  path: String,
  query: Map<String, String> = emptyMap(),
): ServerResult<T> = request("GET", path, query = query, decode = { decodeServerBody<T>(it) })

/**
 * The body is encoded with the shared Json using B's serializer. Passing Unit as T skips decoding
 * the response.
 */
public suspend inline fun <reified B : Any, reified T : Any> ServerClient.post(
  path: String,
  body: B,
): ServerResult<T> =
  request(
    method = "POST",
    path = path,
    bodyJson = serverClientJson.encodeToString(body),
    decode = { decodeServerBody<T>(it) },
  )

public suspend inline fun <reified B : Any, reified T : Any> ServerClient.put(
  path: String,
  body: B,
): ServerResult<T> =
  request(
    method = "PUT",
    path = path,
    bodyJson = serverClientJson.encodeToString(body),
    decode = { decodeServerBody<T>(it) },
  )

public suspend inline fun <reified B : Any, reified T : Any> ServerClient.patch(
  path: String,
  body: B,
): ServerResult<T> =
  request(
    method = "PATCH",
    path = path,
    bodyJson = serverClientJson.encodeToString(body),
    decode = { decodeServerBody<T>(it) },
  )

public suspend fun ServerClient.delete(
  path: String,
  query: Map<String, String> = emptyMap(),
): ServerResult<Unit> =
  request(
    method = "DELETE",
    path = path,
    query = query,
    decode = { Unit },
  )

/** Decodes a response body; a `Unit` type skips decoding and yields [Unit]. */
@OptIn(ExperimentalStdlibApi::class)
public inline fun <reified T : Any> decodeServerBody(
  text: String,
): T =
  if (typeOf<T>() == typeOf<Unit>()) {
    // The check above proves T is Unit, so this cast cannot fail. The response text, even when
    // empty, is ignored.
    @Suppress("UNCHECKED_CAST")
    Unit as T
  } else {
    // Throws if the text is not valid JSON for T, so an empty body only works with a Unit type.
    serverClientJson.decodeFromString<T>(text)
  }

/** User-facing copy for a server response that could not be read. */
public const val SERVER_UNREADABLE_MESSAGE: String = "서버 응답을 읽지 못했어요. 앱을 최신으로 업데이트해 주세요."
