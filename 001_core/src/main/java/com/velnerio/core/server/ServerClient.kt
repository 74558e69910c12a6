package com.velnerio.core.server

import com.velnerio.core.server.model.User
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

/** Shared backend client surface. */
interface ServerClient {
    val baseUrl: String
    /**
     * StateFlow always holds a current value, so readers get the latest user, or null, without
     * waiting.
     */
    val user: StateFlow<User?>

    /**
     * decode turns the string the call yields into T, and the outcome is wrapped in ServerResult.
     */
    suspend fun <T> request(
        method: String,
        path: String,
        query: Map<String, String?> = emptyMap(),
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        decode: (String) -> T,
    ): ServerResult<T>

    /** Same contract as [request]; by default it delegates to it. */
    suspend fun <T> requestLong(
        method: String,
        path: String,
        query: Map<String, String?> = emptyMap(),
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        decode: (String) -> T,
    ): ServerResult<T> = request(method, path, query, body, headers, decode)

    suspend fun upload(
        path: String,
        query: Map<String, String?>,
        source: UploadSource,
        headers: Map<String, String> = emptyMap(),
    ): ServerResult<String>

    /**
     * Content is written into the sink rather than returned, so only success or failure comes
     * back.
     */
    suspend fun download(
        path: String,
        query: Map<String, String?>,
        into: DownloadSink,
    ): ServerResult<Unit>

    /** Authorization header value for the current session. */
    suspend fun authorization(): ServerResult<String>
}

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
    body = serverClientJson.encodeToString(body),
    decode = { decodeServerBody<T>(it) },
  )

public suspend inline fun <reified B : Any, reified T : Any> ServerClient.put(
  path: String,
  body: B,
): ServerResult<T> =
  request(
    method = "PUT",
    path = path,
    body = serverClientJson.encodeToString(body),
    decode = { decodeServerBody<T>(it) },
  )

public suspend inline fun <reified B : Any, reified T : Any> ServerClient.patch(
  path: String,
  body: B,
): ServerResult<T> =
  request(
    method = "PATCH",
    path = path,
    body = serverClientJson.encodeToString(body),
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
