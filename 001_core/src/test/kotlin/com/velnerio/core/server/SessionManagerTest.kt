package com.velnerio.core.server

import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SessionManagerTest {
    private val user = TestServer.STAFF_PRO_USER
    private val now = TestServer.NOW_MILLIS

    /** A vault whose reads and writes can be made to fail. */
    private class FlakyVault(var value: String? = null, val readFailure: Exception? = null, val writeFails: Boolean = false) : TokenVault {
        var reads = 0
        var clears = 0
        override suspend fun read(): String? { reads++; readFailure?.let { throw it }; return value }
        override suspend fun write(value: String) { if (writeFails) error("disk full"); this.value = value }
        override suspend fun clear() { clears++; value = null }
    }

    private val rotated = sessionOf(user, access = "access-2", refresh = "refresh-2")

    @Test
    fun loadRestoresTheSessionAndClockAlsoFromTheOldBareFormat() = runBlocking {
        val stored = serverJson.encodeToString(StoredSession.serializer(), StoredSession(sessionOf(user), 42_000L))
        val w = Wired(FlakyVault(stored)) { respond("") }
        w.session.load()
        assertEquals(AuthState.SignedIn(user), w.session.state.value)
        assertEquals(42_000L, w.api.clockOffsetMillis)

        val bare = Wired(FlakyVault(sessionJson(sessionOf(user)))) { respond("") }
        bare.session.load()
        assertEquals(user, bare.session.currentUser)
    }

    @Test
    fun loadClearsAnUndecodableBlobButKeepsAnUnavailableVault() = runBlocking {
        val garbled = FlakyVault("not a session")
        Wired(garbled) { respond("") }.session.load()
        assertNull(garbled.value)

        val locked = FlakyVault("kept", readFailure = TokenVaultUnavailableException("locked"))
        val w = Wired(locked) { respond("") }
        w.session.load()
        assertEquals(3, locked.reads)
        assertEquals("kept", locked.value)
        assertEquals(0, locked.clears)
        assertEquals(AuthState.SignedOut(null), w.session.state.value)
    }

    @Test
    fun refreshStartsWithinAMinuteOfExpiryByServerTime() = runBlocking {
        val w = Wired(handler = routes("POST /auth/refresh" to sessionJson(rotated)))
        w.session.start(sessionOf(user, accessFor = 90_000L))
        assertEquals(TestServer.ACCESS_TOKEN, w.session.accessToken().valueOrNull())
        assertTrue(w.requests.isEmpty())
        w.api.clockOffsetMillis = 40_000L
        assertEquals("access-2", w.session.accessToken().valueOrNull())
        assertEquals("""{"refreshToken":"${TestServer.REFRESH_TOKEN}"}""", w.requests.single().text)
    }

    @Test
    fun a401IsRetriedExactlyOnceWithTheRotatedToken() = runBlocking {
        val w = Wired { request ->
            if (request.call == "POST /auth/refresh") json(sessionJson(rotated)) else error(HttpStatusCode.Unauthorized, "unauthorized")
        }
        w.session.start(sessionOf(user))
        val result = w.auth.myDevices()
        assertEquals(ServerErrorCode.UNAUTHORIZED, (result as ServerResult.Err).error.code)
        assertEquals(listOf("GET /me/devices", "POST /auth/refresh", "GET /me/devices"), w.requests.map { it.call })
        assertEquals(listOf("Bearer test-access-1", "Bearer access-2"), w.requests.filter { it.call == "GET /me/devices" }.map { it.headers[HttpHeaders.Authorization] })
    }

    @Test
    fun sessionRevokedEndsTheSessionAsEndedOrExpired() = runBlocking {
        val revoked = Wired { error(HttpStatusCode.Unauthorized, "session_revoked") }
        revoked.session.start(sessionOf(user))
        revoked.auth.myAi()
        assertEquals(AuthState.SignedOut(SignOutReason.ENDED), revoked.session.state.value)

        val lapsed = Wired { error(HttpStatusCode.Unauthorized, "session_revoked") }
        lapsed.session.start(sessionOf(user).copy(accessExpiresAt = now - 1, refreshExpiresAt = now - 1))
        assertTrue(lapsed.session.accessToken() is ServerResult.Err)
        assertEquals(AuthState.SignedOut(SignOutReason.EXPIRED), lapsed.session.state.value)
    }

    @Test
    fun aFailedRefreshNearExpiryStillYieldsTheUnexpiredToken() = runBlocking {
        val w = Wired { error(HttpStatusCode.InternalServerError, "internal") }
        w.session.start(sessionOf(user, accessFor = 30_000L))
        assertEquals(TestServer.ACCESS_TOKEN, w.session.accessToken().valueOrNull())
        w.clock += 31_000L
        assertEquals(ServerErrorCode.INTERNAL, (w.session.accessToken() as ServerResult.Err).error.code)
    }

    @Test
    fun anUnwritableVaultSetsStorageProblemAndKeepsNothing() = runBlocking {
        val vault = FlakyVault("old", writeFails = true)
        val w = Wired(vault) { respond("") }
        w.session.start(sessionOf(user))
        assertTrue(w.session.storageProblem.value)
        assertNull(vault.value)
        assertEquals(AuthState.SignedIn(user), w.session.state.value)
    }

    @Test
    fun startWithEndPreviousRevokesTheReplacedRefreshToken() = runBlocking {
        val w = Wired(handler = routes("POST /auth/logout" to "{}"))
        w.session.start(sessionOf(user))
        w.session.start(rotated)
        assertTrue(w.requests.isEmpty())
        w.session.start(sessionOf(user, refresh = "refresh-3"), endPrevious = true)
        assertEquals("""{"refreshToken":"refresh-2"}""", w.requests.single().text)
    }

    @Test
    fun aServerPasswordChangeDemandGatesTheSessionWithoutEndingIt() = runBlocking {
        val w = Wired { error(HttpStatusCode.Forbidden, "forbidden", ServerReasons.PASSWORD_CHANGE_REQUIRED) }
        w.session.start(sessionOf(user))
        w.auth.myAi()
        assertTrue(w.session.currentUser!!.mustChangePassword)
        assertEquals(ServerReasons.PASSWORD_CHANGE_REQUIRED, (w.auth.myDevices() as ServerResult.Err).error.reason)
        assertEquals(1, w.requests.size)
    }
}
