package com.velnerio.core.server

import com.velnerio.core.server.model.User
import kotlinx.coroutines.flow.StateFlow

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
