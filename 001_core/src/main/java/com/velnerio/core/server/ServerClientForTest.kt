package com.velnerio.core.server

import com.velnerio.core.server.model.SessionResponse
import com.velnerio.core.server.model.User
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

/**
 * Builds a real [DefaultServerClient] backed by [engine] with an authenticated session, for tests.
 */
fun serverClientForTest(
    engine: HttpClientEngine,
    user: User = TestServer.STAFF_PRO_USER,
    now: () -> Long = { 1_794_720_000_000L },
): ServerClient {
    // With expectSuccess off, Ktor does not throw on non-2xx statuses, leaving them to the client.
    val http = HttpClient(engine) { expectSuccess = false }
    val api = ServerApi("https://server.test", http, now)
    val session = SessionManager(api, InMemoryTokenVault(), now)
    // Access expires one day and refresh thirty days after now(), so tests start authenticated
    // without logging in.
    session.restoreForTest(
        SessionResponse(
            accessToken = "test-access-1",
            accessExpiresAt = now() + 86_400_000L,
            refreshToken = "test-refresh-1",
            refreshExpiresAt = now() + 30L * 86_400_000L,
            user = user,
        ),
    )
    return DefaultServerClient("https://server.test", session, http)
}
