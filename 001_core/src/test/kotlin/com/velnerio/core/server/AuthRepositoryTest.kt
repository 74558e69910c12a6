package com.velnerio.core.server

import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AuthRepositoryTest {
    private val admin = TestServer.ADMIN_USER
    private val signedIn = sessionJson(sessionOf(admin))

    @Test
    fun setupSignsTheFirstAdminIn() = runBlocking {
        val w = Wired(handler = routes("GET /setup" to """{"needed":true}""", "POST /setup" to signedIn))
        assertEquals(true, w.auth.setupNeeded().valueOrNull())
        assertEquals(admin.id, w.auth.setup(" code ", " Admin ", "pw", "홍길동", "010", "1990-01-01").valueOrNull()?.id)
        val body = w.requests.last().text
        assertTrue(""""setupCode":"code"""" in body && """"loginId":"admin"""" in body && """"agreeAge14":true""" in body, body)
        assertEquals(AuthState.SignedIn(admin), w.session.state.value)
    }

    @Test
    fun loginIdAvailabilityIsAsked() = runBlocking {
        val w = Wired(handler = routes("GET /auth/login-id/check" to """{"available":false,"reason":"taken"}"""))
        assertEquals(false, w.auth.loginIdAvailable("a b").valueOrNull()?.available)
        assertEquals("a b", w.requests.single().url.parameters["loginId"])
    }

    @Test
    fun loginRemembersOnlyATemporaryPasswordAndLogoutEndsTheSession() = runBlocking {
        val temp = sessionJson(sessionOf(admin.copy(mustChangePassword = true)))
        val w = Wired(handler = routes("POST /auth/login" to temp, "POST /me/password" to signedIn, "POST /auth/logout" to "{}"))
        w.auth.login(" Admin ", "temp-1").valueOrNull()!!
        assertTrue(""""loginId":"admin"""" in w.requests[0].text)
        assertTrue(w.auth.hasRememberedPassword)
        w.auth.changePassword(null, "new-1").valueOrNull()!!
        assertTrue(""""currentPassword":"temp-1"""" in w.requests[1].text)
        assertFalse(w.auth.hasRememberedPassword)

        w.auth.logout()
        assertEquals(AuthState.SignedOut(SignOutReason.LOGGED_OUT), w.session.state.value)
        assertEquals("POST /auth/logout", w.requests.last().call)
    }

    @Test
    fun changePasswordWithoutAnyPasswordAsksForItWithoutARequest() = runBlocking {
        val w = Wired(handler = routes("POST /auth/login" to signedIn))
        w.auth.login("admin", "pw").valueOrNull()!!
        assertFalse(w.auth.hasRememberedPassword)
        val error = (w.auth.changePassword(null, "new") as ServerResult.Err).error
        assertEquals("password_required", error.reason)
        assertEquals(1, w.requests.size)
    }

    @Test
    fun changePhoneUpdatesTheSessionUser() = runBlocking {
        val w = Wired(handler = routes("POST /me/phone" to """{"user":{"id":"${admin.id}","phone":"01099998888"}}"""))
        w.session.start(sessionOf(admin))
        assertEquals("01099998888", w.auth.changePhone("01099998888", "pw").valueOrNull()?.phone)
        assertTrue(""""password":"pw"""" in w.requests.single().text)
        assertEquals("01099998888", w.session.currentUser?.phone)
    }

    @Test
    fun myDevicesAreListedAndForgotten() = runBlocking {
        val w = Wired(handler = routes(
            "GET /me/devices" to """{"devices":[{"id":"d1","kind":"desktop","lastUsedAt":"2026-05-14T07:14:34Z"}]}""",
            "DELETE /me/devices/a%2Fb" to "{}",
        ))
        w.session.start(sessionOf(admin))
        val device = w.auth.myDevices().valueOrNull()!!.single()
        assertTrue(device.isDesktop)
        assertEquals(1_778_742_874_000L, device.lastUsedAt)
        assertTrue(w.auth.forgetMyDevice("a/b") is ServerResult.Ok)
    }

    @Test
    fun refreshMeAndMyAi() = runBlocking {
        val w = Wired(handler = routes(
            "GET /me" to """{"user":{"id":"${admin.id}","name":"새 이름"}}""",
            "GET /me/ai" to """{"available":true,"todayKrw":"1,200","dailyLimitKrw":5000}""",
        ))
        w.session.start(sessionOf(admin))
        w.auth.refreshMe().valueOrNull()!!
        assertEquals("새 이름", w.session.currentUser?.name)
        val ai = w.auth.myAi().valueOrNull()!!
        assertEquals(1200L, ai.todayKrw)
        assertEquals(5000L, ai.dailyLimitKrw)
    }

    @Test
    fun roleRequestsAreSentAndListed() = runBlocking {
        val request = """{"id":7,"role":"pro","status":"pending"}"""
        val w = Wired(handler = routes(
            "POST /me/role-requests" to """{"request":$request}""",
            "GET /me/role-requests" to """{"requests":[$request]}""",
        ))
        w.session.start(sessionOf(TestServer.MEMBER_USER))
        assertEquals("7", w.auth.requestRole("pro", "  ").valueOrNull()?.id)
        assertEquals("""{"role":"pro"}""", w.requests.single().text)
        assertEquals(listOf("pro"), w.auth.myRoleRequests().valueOrNull()?.map { it.role })
    }

    @Test
    fun aSignInErrorComesBackAsItsServerError() = runBlocking {
        val w = Wired { error(HttpStatusCode.Forbidden, "forbidden", ServerReasons.PC_NOT_ALLOWED) }
        val error = (w.auth.login("kim", "pw") as ServerResult.Err).error
        assertEquals(ServerErrorCode.FORBIDDEN to ServerReasons.PC_NOT_ALLOWED, error.code to error.reason)
        assertEquals(AuthState.Loading, w.session.state.value)
    }

    @Test
    fun signupSendsBothAgreementsAsTrue() = runBlocking {
        val w = Wired { json(sessionJson(sessionOf(TestServer.MEMBER_USER))) }
        w.auth.signup(" Kim ", "pw", "김", "010", "2000-01-01", privacyVersion = "v2").valueOrNull()!!
        val body = w.requests.single().text
        assertTrue(""""agreePrivacy":true""" in body && """"agreeAge14":true""" in body, body)
        assertTrue(""""privacyVersion":"v2"""" in body && """"loginId":"kim"""" in body, body)
        assertTrue(w.session.state.value is AuthState.SignedIn)
    }

    @Test
    fun changePasswordPassesTheGateWhileOtherCallsStayGated() = runBlocking {
        val mustChange = TestServer.MEMBER_USER.copy(mustChangePassword = true)
        val w = Wired { json(sessionJson(sessionOf(TestServer.MEMBER_USER, access = "new-access"))) }
        w.session.start(sessionOf(mustChange))

        val gated = w.auth.myDevices() as ServerResult.Err
        assertEquals(ServerReasons.PASSWORD_CHANGE_REQUIRED, gated.error.reason)
        assertTrue(w.requests.isEmpty())

        assertEquals(TestServer.MEMBER_USER.id, w.auth.changePassword("old", "new").valueOrNull()?.id)
        assertEquals("/api/v1/me/password", w.requests.single().url.encodedPath)
        assertFalse(w.session.currentUser!!.mustChangePassword)
    }
}
