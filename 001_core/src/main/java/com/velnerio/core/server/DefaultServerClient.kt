/*
 * Sends REST calls under the base URL plus "/api/v1", each carrying a bearer token that the
 * session's authorized wrapper hands to the request block, and returns ServerResult values. JSON
 * calls go through jsonCall and then send, which reads the whole answer as text and throws
 * ServerException on a transport failure or a non-2xx status. Uploads and downloads use the
 * transfer client and stream bytes through SourceContent or a fixed buffer. Exceptions thrown
 * inside an authorized block are left to SessionManager.authorized, while decode failures become
 * an UNKNOWN error here.
 */
package com.velnerio.core.server

import com.velnerio.core.server.model.User
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerializationException

/**
 * Real [ServerClient]. Every authenticated request goes through [SessionManager.authorized].
 */
class DefaultServerClient(
    override val baseUrl: String,
    private val session: SessionManager,
    private val http: HttpClient,
    private val transferHttp: HttpClient = http,
    private val longHttp: HttpClient = http,
) : ServerClient {

    private val root = baseUrl.trim().trimEnd('/') + "/api/v1"

    override val user: StateFlow<User?>
        get() = session.user

    override suspend fun <T> request(
        method: String,
        path: String,
        query: Map<String, String?>,
        body: String?,
        headers: Map<String, String>,
        decode: (String) -> T,
    ): ServerResult<T> = jsonCall(http, method, path, query, body, headers, decode)

    /**
     * Same path as request, but over longHttp, which is plain http unless the constructor was
     * given another client.
     */
    override suspend fun <T> requestLong(
        method: String,
        path: String,
        query: Map<String, String?>,
        body: String?,
        headers: Map<String, String>,
        decode: (String) -> T,
    ): ServerResult<T> = jsonCall(longHttp, method, path, query, body, headers, decode)

    private suspend fun <T> jsonCall(
        client: HttpClient,
        method: String,
        path: String,
        query: Map<String, String?>,
        body: String?,
        headers: Map<String, String>,
        decode: (String) -> T,
    ): ServerResult<T> {
        // Uppercasing lets callers pass "get" or "Put".
        val httpMethod = HttpMethod.parse(method.uppercase())
        return when (val text = session.authorized { token ->
            send(httpMethod, path, query, token, headers, client) {
                // With a null body no content is set, so body-less calls carry no JSON content
                // type.
                if (body != null) setBody(TextContent(body, ContentType.Application.Json))
            }
        }) {
            is ServerResult.Err -> text
            is ServerResult.Ok -> try {
                // Decoding runs after authorized has returned, so a bad payload never reaches the
                // session logic and only yields the unreadable error.
                ServerResult.Ok(decode(text.value))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine stops instead of being
                // reported as an unreadable answer.
                throw e
            } catch (e: SerializationException) {
                ServerResult.Err(unreadable())
            } catch (e: IllegalArgumentException) {
                // Catches argument errors that the decode lambda throws, such as a failed require;
                // SerializationException is itself an IllegalArgumentException and is caught just
                // above.
                ServerResult.Err(unreadable())
            }
        }
    }

    /**
     * A PUT over transferHttp that returns the server's answer as text.
     */
    override suspend fun upload(
        path: String,
        query: Map<String, String?>,
        source: UploadSource,
        headers: Map<String, String>,
    ): ServerResult<String> = session.authorized { token ->
        send(HttpMethod.Put, path, query, token, headers, transferHttp) { setBody(SourceContent(source)) }
    }

    override suspend fun download(
        path: String,
        query: Map<String, String?>,
        into: DownloadSink,
    ): ServerResult<Unit> {
        return session.authorized { token ->
            into.reset()
            val statement = try {
                HttpStatement(
                    HttpRequestBuilder().apply {
                        url(url(path, query))
                        method = HttpMethod.Get
                        header(HttpHeaders.Authorization, "Bearer $token")
                    },
                    transferHttp,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw networkError(e)
            }
            try {
                // Streaming happens inside execute's block, where the response stays open until
                // the copy loop ends.
                statement.execute { response ->
                    if (!response.status.isSuccess()) {
                        // The error body is read on a best-effort basis: if reading it fails,
                        // errorOf gets an empty string.
                        val text = runCatching { response.bodyAsText() }.getOrDefault("")
                        throw ServerException(
                            ServerApi.errorOf(
                                response.status.value,
                                text,
                                response.headers[HttpHeaders.RetryAfter],
                            ),
                        )
                    }
                    val channel = response.bodyAsChannel()
                    val buffer = ByteArray(BUFFER)
                    while (true) {
                        // readAvailable returns -1 at the end of the body and 0 when nothing is
                        // ready yet, so only a negative count ends the loop.
                        val n = channel.readAvailable(buffer, 0, buffer.size)
                        if (n < 0) break
                        if (n > 0) into.write(buffer, n)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ServerException) {
                // HTTP errors built above pass through as they are, so the catch below never turns
                // them into network errors.
                throw e
            } catch (e: Exception) {
                throw networkError(e)
            }
        }
    }

    /**
     * Returns a complete header value such as "Bearer abc" for callers that build their own
     * requests, or the session's error unchanged.
     */
    override suspend fun authorization(): ServerResult<String> = when (val t = session.accessToken()) {
        is ServerResult.Ok -> ServerResult.Ok("Bearer ${t.value}")
        is ServerResult.Err -> t
    }

    /** One attempt with one given token: a transport failure throws [networkError], a non-2xx
     *  throws a [ServerException] built from the server's answer. */
    private suspend fun send(
        method: HttpMethod,
        path: String,
        query: Map<String, String?>,
        token: String,
        headers: Map<String, String>,
        client: HttpClient = http,
        body: HttpRequestBuilder.() -> Unit,
    ): String {
        val response = try {
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(url(path, query))
                    this.method = method
                    accept(ContentType.Application.Json)
                    header(HttpHeaders.Authorization, "Bearer $token")
                    // Caller headers are added after Accept and Authorization.
                    for ((name, value) in headers) header(name, value)
                    // The body block runs last so it can set content on the finished builder.
                    body()
                },
                client,
            ).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw networkError(e)
        }

        val text = try {
            // The body is read in its own try, so a connection that drops mid-answer also counts
            // as a network error.
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw networkError(e)
        }
        if (response.status.isSuccess()) return text
        throw ServerException(
            ServerApi.errorOf(response.status.value, text, response.headers[HttpHeaders.RetryAfter]),
        )
    }

    internal fun url(path: String, query: Map<String, String?>): String {
        // Example: path "files" with query {"q" to "a b", "x" to null} gives root +
        // "/files?q=a%20b"; null values are dropped, and no "?" is added when none remain.
        val clean = if (path.startsWith("/")) path else "/$path"
        val pairs = query.entries.filter { it.value != null }
            .joinToString("&") { (k, v) -> "${k.encodeURLParameter()}=${v!!.encodeURLParameter()}" }
        return if (pairs.isEmpty()) root + clean else "$root$clean?$pairs"
    }

    /**
     * The reason is set to timeout only for missed answer deadlines, never for failed connects.
     */
    internal fun networkError(e: Exception): ServerException =
        ServerException(
            ServerError(ServerErrorCode.NETWORK, ServerMessages.fallback(ServerErrorCode.NETWORK),
                reason = if (isAnswerTimeout(e)) ServerError.REASON_TIMEOUT else null),
            e,
        )

    private fun unreadable(): ServerError = ServerError(
        ServerErrorCode.UNKNOWN,
        SERVER_UNREADABLE_MESSAGE,
    )

    /** Streams an [UploadSource] as the request body. */
    private class SourceContent(private val source: UploadSource) : OutgoingContent.WriteChannelContent() {
        override val contentType = ContentType.parse(source.contentType)
        // The length is taken from the source, so the request can state its size before any bytes
        // are written.
        override val contentLength = source.length
        override suspend fun writeTo(channel: ByteWriteChannel) {
            source.read { chunk, count -> channel.writeFully(chunk, 0, count) }
        }
    }

    companion object {
        /**
         * 64 × 1024 = 65536 bytes per read in download.
         */
        const val BUFFER = 64 * 1024

        /**
         * Whether [e] is a missed *answer* deadline rather than a connection that was never
         * established. Walks up to eight links of the cause chain and matches by class name;
         * a connect timeout anywhere in the chain makes the answer false.
         */
        fun isAnswerTimeout(e: Throwable): Boolean {
            var current: Throwable? = e
            var timeout = false
            var hops = 0
            // hops++ is compared before it is incremented, so at most eight throwables are
            // inspected.
            while (current != null && hops++ < 8) {
                val name = current.javaClass.simpleName
                // A connect timeout returns false at once, even if an outer link already set
                // timeout, so it always wins over a matching name seen earlier.
                if (name.contains("ConnectTimeout")) return false
                if (current.message?.contains("connect timed out", ignoreCase = true) == true) return false
                if (name.contains("Timeout")) timeout = true
                // A cause that points back to the same throwable ends the walk. Example: an
                // HttpRequestTimeoutException wrapping a SocketTimeoutException gives true, but a
                // ConnectTimeoutException anywhere in the first eight links gives false.
                current = current.cause?.takeIf { it !== current }
            }
            return timeout
        }
    }
}
