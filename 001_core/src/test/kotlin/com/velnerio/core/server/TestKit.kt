package com.velnerio.core.server

import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.model.DeviceKinds
import com.velnerio.core.server.model.SessionResponse
import com.velnerio.core.server.model.User
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpResponseData
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.client.request.HttpRequestData

/** The library joined as an app joins it, over a [MockEngine] that runs [handler]. */
class Wired(
    vault: TokenVault = InMemoryTokenVault(),
    var clock: Long = TestServer.NOW_MILLIS,
    handler: MockRequestHandler,
) {
    val engine = MockEngine(handler)
    val http = HttpClient(engine) { expectSuccess = false }
    val api = ServerApi(TestServer.BASE_URL, http) { clock }
    val session = SessionManager(api, vault) { clock }
    val auth = AuthRepository(api, session, DeviceInfo("dev-1", "PC", DeviceKinds.DESKTOP))
    val admin = AdminRepository(api, session)
    val client = DefaultServerClient(TestServer.BASE_URL, session, http)
    val requests get() = engine.requestHistory
}

fun sessionOf(
    user: User,
    now: Long = TestServer.NOW_MILLIS,
    access: String = TestServer.ACCESS_TOKEN,
    refresh: String = TestServer.REFRESH_TOKEN,
    accessFor: Long = 3_600_000L,
) = SessionResponse(access, now + accessFor, refresh, now + 30L * 86_400_000L, user)

fun sessionJson(session: SessionResponse): String = serverJson.encodeToString(SessionResponse.serializer(), session)

fun MockRequestHandleScope.json(body: String, status: HttpStatusCode = HttpStatusCode.OK): HttpResponseData =
    respond(body, status, headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()))

fun MockRequestHandleScope.error(status: HttpStatusCode, code: String, reason: String? = null): HttpResponseData =
    json("""{"error":{"code":"$code","message":"m","reason":${reason?.let { "\"$it\"" }}}}""", status)

val HttpRequestData.text: String get() = (body as TextContent).text

val HttpRequestData.call: String get() = "${method.value} ${url.encodedPath.removePrefix("/api/v1")}"

/** Answers each "METHOD /path" (under /api/v1) with its JSON; anything else is not_found. */
fun routes(vararg answers: Pair<String, String>): MockRequestHandler = { request ->
    answers.firstOrNull { it.first == request.call }?.let { json(it.second) } ?: error(HttpStatusCode.NotFound, "not_found")
}
