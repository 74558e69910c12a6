/*
 * Builds a test ServerClient on the given engine by wiring an HttpClient, a ServerApi and a
 * SessionManager that share one injected clock, then seeding the session.
 */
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
    now: () -> Long = { TestServer.NOW_MILLIS },
): ServerClient {
    // expectSuccess = false lets non-2xx responses reach ServerApi.send, which turns them into
    // ServerException.
    val http = HttpClient(engine) { expectSuccess = false }
    val api = ServerApi(TestServer.BASE_URL, http, now)
    val session = SessionManager(api, InMemoryTokenVault(), now)
    // Access expires one day (86,400,000 ms) after now(), refresh after thirty days.
    session.restoreForTest(
        SessionResponse(
            accessToken = TestServer.ACCESS_TOKEN,
            accessExpiresAt = now() + 86_400_000L,
            refreshToken = TestServer.REFRESH_TOKEN,
            refreshExpiresAt = now() + 30L * 86_400_000L,
            user = user,
        ),
    )
    return DefaultServerClient(TestServer.BASE_URL, session, http)
}
