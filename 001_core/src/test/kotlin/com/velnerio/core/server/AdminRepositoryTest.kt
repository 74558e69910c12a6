package com.velnerio.core.server

import com.velnerio.core.server.model.AiLimit
import com.velnerio.core.server.model.AiLimits
import com.velnerio.core.server.model.UserPatch
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AdminRepositoryTest {
    private val admin = TestServer.ADMIN_USER
    private val member = TestServer.MEMBER_USER

    private suspend fun wired(vararg answers: Pair<String, String>) =
        Wired(handler = routes(*answers)).also { it.session.start(sessionOf(admin)) }

    @Test
    fun usersAndTempPassword() = runBlocking {
        val w = wired(
            "GET /admin/users" to """{"users":[{"id":"u1"},{"id":2}]}""",
            "POST /admin/users/u1/temp-password" to """{"tempPassword":"t-123"}""",
        )
        assertEquals(listOf("u1", "2"), w.admin.users().valueOrNull()?.map { it.id })
        assertEquals("t-123", w.admin.tempPassword("u1").valueOrNull())
    }

    @Test
    fun updateUserMirrorsOnlyTheOwnUserIntoTheSession() = runBlocking {
        val w = wired(
            "PATCH /admin/users/${admin.id}" to """{"user":{"id":"${admin.id}","name":"새 관리자","version":2}}""",
            "PATCH /admin/users/${member.id}" to """{"user":{"id":"${member.id}","name":"남","version":2}}""",
        )
        w.admin.updateUser(member.id, UserPatch(version = 1, name = "남")).valueOrNull()!!
        assertEquals(admin.name, w.session.currentUser?.name)
        w.admin.updateUser(admin.id, UserPatch(version = 1, name = "새 관리자")).valueOrNull()!!
        assertEquals("새 관리자", w.session.currentUser?.name)
        assertEquals("""{"version":1,"name":"새 관리자"}""", w.requests.last().text)
    }

    @Test
    fun aStaleVersionIsAConflict() = runBlocking {
        val w = Wired { error(HttpStatusCode.Conflict, "conflict") }
        w.session.start(sessionOf(admin))
        val error = (w.admin.updateUser("u1", UserPatch(version = 1)) as ServerResult.Err).error
        assertTrue(error.isVersionConflict)
        assertEquals(admin, w.session.currentUser)
    }

    @Test
    fun roleRequestsArePendingApprovedWithNullOverridesAndRejected() = runBlocking {
        val request = """{"id":"r1","role":"pro"}"""
        val w = wired(
            "GET /admin/role-requests" to """{"requests":[$request]}""",
            "POST /admin/role-requests/r1/approve" to """{"request":$request,"user":{"id":"u1","roles":["member","pro"]}}""",
            "POST /admin/role-requests/r1/reject" to """{"request":{"id":"r1","role":"pro","status":"rejected"}}""",
        )
        assertEquals("r1", w.admin.pendingRoleRequests().valueOrNull()?.single()?.id)
        assertEquals("pending", w.requests.last().url.parameters["status"])
        val approved = w.admin.approve("r1", mapOf("pc.use" to true, "chat.use" to null)).valueOrNull()!!
        assertEquals(listOf("member", "pro"), approved.user?.roles)
        assertEquals("""{"permOverrides":{"pc.use":true,"chat.use":null}}""", w.requests.last().text)
        assertEquals("rejected", w.admin.reject("r1").valueOrNull()?.status)
    }

    @Test
    fun deviceSessionsAreListedRevokedAndLoggedOut() = runBlocking {
        val w = wired(
            "GET /admin/users/u1/devices" to """{"devices":[{"id":"d1","loggedIn":true}]}""",
            "DELETE /admin/users/u1/devices/d1" to "{}",
            "POST /admin/users/u1/logout-all" to "{}",
        )
        assertEquals(true, w.admin.userDevices("u1").valueOrNull()?.single()?.loggedIn)
        assertTrue(w.admin.revokeUserDevice("u1", "d1") is ServerResult.Ok)
        assertTrue(w.admin.logoutAll("u1") is ServerResult.Ok)
    }

    @Test
    fun aiSettingsKeyLimitsAndUsage() = runBlocking {
        val w = wired(
            "GET /admin/ai" to """{"key":{"set":true,"last4":"abcd"},"keyTest":{"ok":false,"reason":"ai_key_invalid"}}""",
            "PUT /admin/ai/key" to """{"key":{"set":true,"last4":"wxyz","setAt":1715670874}}""",
            "POST /admin/ai/key/test" to """{"ok":true,"ms":"1234"}""",
            "DELETE /admin/ai/key" to "",
            "PUT /admin/ai/limits" to """{"limits":{"roles":{"member":{"dailyKrw":100}}}}""",
            "GET /admin/ai/usage" to """{"totalKrw":"5,000","byDay":[{"date":"2026-05-14","krw":5000}]}""",
        )
        assertEquals("abcd", w.admin.aiSettings().valueOrNull()?.key?.last4)
        assertEquals(1_715_670_874_000L, w.admin.setAiKey("  sk-ant-wxyz ").valueOrNull()?.key?.setAt)
        assertEquals("""{"key":"sk-ant-wxyz"}""", w.requests.last().text)
        assertEquals(1234L, w.admin.testAiKey().valueOrNull()?.ms)
        assertTrue(w.admin.deleteAiKey() is ServerResult.Ok)
        val limits = AiLimits(roles = mapOf("member" to AiLimit(dailyKrw = 100)))
        assertEquals(limits, w.admin.setAiLimits(limits).valueOrNull())
        assertEquals(5000L, w.admin.aiUsage("2026-05-01", "2026-05-31").valueOrNull()?.totalKrw)
        assertEquals("2026-05-31", w.requests.last().url.parameters["to"])
    }
}
