package com.velnerio.core.server.platform

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.request.header

internal object DesktopServerHttp {
    /**
     * Longer-than-default socket/request timeout (5.5 minutes) for calls that may legitimately
     * run well past the short timeouts of [create].
     */
    const val LONG_CALL_MILLIS = 5 * 60_000L + 30_000L

    // Sends the client identifier header on every request, if one was given.
    private fun HttpClientConfig<*>.clientHeader(client: String?) {
        // With no client, DefaultRequest is never installed, so no header is added.
        if (client == null) return
        install(DefaultRequest) {
            header(FLEX_CLIENT_HEADER, client)
        }
    }

    fun create(client: String? = null): HttpClient = HttpClient(Java) {
        // Non-2xx responses are returned instead of thrown, so callers must check the status
        // themselves.
        expectSuccess = false

        clientHeader(client)

        // The socket timeout is the inactivity limit for every socket read/write.
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
            // The 45-second total cap ends a request even if every read arrives within 30 seconds.
            requestTimeoutMillis = 45_000
        }
    }

    /**
     * Same as [create] but with a much longer socket/request timeout budget — see [LONG_CALL_MILLIS].
     * Connect timeout is unchanged.
     */
    fun createLong(client: String? = null): HttpClient = HttpClient(Java) {
        expectSuccess = false

        clientHeader(client)

        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            // Both limits are 330,000 ms (5 × 60,000 + 30,000), so one slow read may use the whole
            // budget.
            socketTimeoutMillis = LONG_CALL_MILLIS
            requestTimeoutMillis = LONG_CALL_MILLIS
        }
    }

    /**
     * Same as [create] but for unbounded transfers. `requestTimeoutMillis` is disabled (infinite),
     * so the total duration of a transfer is never capped; `socketTimeoutMillis` is one minute,
     * so a connection that stops moving data still fails.
     */
    fun createTransfer(client: String? = null): HttpClient = HttpClient(Java) {
        expectSuccess = false

        clientHeader(client)

        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 60_000
            requestTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
        }
    }
}
