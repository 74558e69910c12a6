package com.velnerio.core.server

import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.http.toHttpDate
import io.ktor.util.date.GMTDate
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class ServerApiTest {
    @Test
    fun errorOfReadsTheEnvelope() {
        val error = ServerApi.errorOf(
            429,
            """{"error":{"code":"too_many_attempts","message":" 잠시만요 ","reason":"login","retryAfterSeconds":"30","details":{"a":1}}}""",
            "999",
        )
        assertEquals(ServerError(ServerErrorCode.TOO_MANY_ATTEMPTS, "잠시만요", 429, 30L, "login", error.details), error)
        assertEquals("1", error.details?.get("a").toString())
    }

    @Test
    fun errorOfFallsBackOnStatusHeaderAndFallbackTexts() {
        val empty = ServerApi.errorOf(404, "", null)
        assertEquals(ServerErrorCode.NOT_FOUND to ServerMessages.fallback(ServerErrorCode.NOT_FOUND), empty.code to empty.message)
        assertEquals(ServerErrorCode.INTERNAL, ServerApi.errorOf(503, "<html>down</html>", null).code)

        val limited = ServerApi.errorOf(429, """{"error":{"message":""}}""", " 120 ")
        assertEquals(120L, limited.retryAfterSeconds)
        assertEquals("너무 자주 시도했어요. 2분 뒤에 다시 해 주세요.", limited.message)
        assertNull(ServerApi.errorOf(429, "", "Wed, 21 Oct 2015 07:28:00 GMT").retryAfterSeconds)

        assertEquals(ServerMessages.BLOCKED_ON_THE_WAY, ServerApi.errorOf(403, "<html>blocked</html>", null).message)
        assertEquals(ServerErrorCode.UNAUTHORIZED, ServerApi.errorOf(401, """{"error":{"code":"unauthorized"}}""", null).code)
    }

    @Test
    fun theClockOffsetFollowsTheDateHeaderBeyondFiveSeconds() = runBlocking {
        var serverAhead = 3_000L
        val w = Wired { _ ->
            val date = GMTDate(TestServer.NOW_MILLIS + serverAhead).toHttpDate()
            respond("""{"needed":false}""", HttpStatusCode.OK, headersOf(HttpHeaders.Date, date))
        }
        w.auth.setupNeeded()
        assertEquals(0L, w.api.clockOffsetMillis)
        serverAhead = 7_000L
        w.auth.setupNeeded()
        assertEquals(7_000L, w.api.clockOffsetMillis)
        assertEquals(TestServer.NOW_MILLIS + 7_000L, w.auth.serverNowMillis())
    }

    @Test
    fun unreadableAnswersAndNetworkFailuresBecomeErrors() = runBlocking {
        val unreadable = (Wired { json("""{"needed":"maybe"}""") }.auth.setupNeeded() as ServerResult.Err).error
        assertEquals(ServerErrorCode.UNKNOWN to ServerApi.UNREADABLE, unreadable.code to unreadable.message)

        val offline = (Wired { throw IOException("no route") }.auth.setupNeeded() as ServerResult.Err).error
        assertEquals(ServerErrorCode.NETWORK, offline.code)
    }
}
