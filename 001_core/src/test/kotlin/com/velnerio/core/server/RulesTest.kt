package com.velnerio.core.server

import com.velnerio.core.server.model.AiKeySaveResult
import com.velnerio.core.server.model.AiKeyTest
import com.velnerio.core.server.model.AiKeyTestText
import com.velnerio.core.server.model.DesktopMenuKeys
import com.velnerio.core.server.model.LenientValues
import com.velnerio.core.server.model.MeDesktopConfig
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RulesTest {
    @Test
    fun migrationIdsAreRfc4122Version5() {
        assertEquals("2ed6657d-e927-568b-95e1-2665a8aea6a2", MigrationIds.uuid5("6ba7b810-9dad-11d1-80b4-00c04fd430c8", "www.example.com"))
        val ids = MigrationIds("install-1")
        assertEquals(MigrationIds.uuid5(MigrationIds.NAMESPACE, "install-1:inv:17"), ids.inventory(17))
        assertEquals(ids.media("a.jpg"), MigrationIds("install-1").media("a.jpg"))
    }

    @Test
    fun phoneSummariesAddAndMergeTheirMaps() {
        val a = PhoneSummary(members = 1, byPaymentMethod = mapOf("card" to CountAmount(1, 100)), stock = listOf(SummaryStockRow("c", "a", "ea", 1.0)))
        val b = PhoneSummary(members = 2, byPaymentMethod = mapOf("card" to CountAmount(2, 50), "cash" to CountAmount(1, 10)), stock = listOf(SummaryStockRow("c", "b", "ea", 2.0)))
        val sum = a + b
        assertEquals(3, sum.members)
        assertEquals(mapOf("card" to CountAmount(3, 150), "cash" to CountAmount(1, 10)), sum.byPaymentMethod)
        assertEquals(listOf("a", "b"), sum.stock.map { it.name })
    }

    @Test
    fun lenientValuesReadSecondsMillisIsoAndGroupedNumbers() {
        assertEquals(1_715_670_874_000L, LenientValues.epochMillis(JsonPrimitive(1_715_670_874L)))
        assertEquals(1_715_670_874_000L, LenientValues.epochMillis(JsonPrimitive(1_715_670_874_000L)))
        assertEquals(1_715_670_874_000L, LenientValues.epochMillis(JsonPrimitive("1715670874")))
        assertEquals(1_778_742_874_000L, LenientValues.epochMillis(JsonPrimitive("2026-05-14T07:14:34Z")))
        assertNull(LenientValues.epochMillis(JsonPrimitive("soon")))
        assertNull(LenientValues.epochMillis(JsonNull))
        assertEquals(5_000_000L, LenientValues.long(JsonPrimitive("5,000,000")))
        assertEquals(2L, LenientValues.long(JsonPrimitive(2.5)))
        assertNull(LenientValues.long(JsonPrimitive("many")))
        val request = serverJson.decodeFromString(RoleRequest.serializer(), """{"id":12,"role":"pro","createdAt":[1],"decidedAt":"1715670874","user":{"id":null}}""")
        assertEquals(Triple("12", 0L, 1_715_670_874_000L), Triple(request.id, request.createdAt, request.decidedAt))
        assertEquals("", request.user?.id)
    }

    @Test
    fun aiKeyTestTexts() {
        assertEquals("연결됐어요 ✓ (모델 응답 1.2초)", AiKeyTestText.result(AiKeyTest(ok = true, ms = 1234)))
        assertEquals("AI 키가 아직 없어요.", AiKeyTestText.result(AiKeyTest(reason = "ai_key_missing", message = " ")))
        assertEquals("서버 문구", AiKeyTestText.result(AiKeyTest(reason = "ai_key_invalid", message = "서버 문구")))
        assertEquals("키를 저장했어요.", AiKeyTestText.afterSave(AiKeySaveResult()))
        assertTrue(AiKeyTestText.afterSave(AiKeySaveResult(test = AiKeyTest(reason = "x"))).startsWith("키는 저장했지만"))
        assertEquals("마지막 확인 · 연결됐어요 ✓", AiKeyTestText.last(AiKeyTest(ok = true), ""))
        assertEquals("0.1초", AiKeyTestText.seconds(0))
    }

    @Test
    fun desktopMenusFollowPermissionsAndConfig() {
        assertEquals(emptyList(), DesktopMenuKeys.fromPermissions(TestServer.STAFF_PRO_USER.permissions))
        assertEquals(
            listOf("dashboard", "inventory", "contracts", "members", "lessons", "chat_view", "people", "ai", "logs", "settings", "backups"),
            DesktopMenuKeys.fromPermissions(TestServer.ADMIN_USER.permissions),
        )
        assertEquals(listOf("dashboard", "lessons"), DesktopMenuKeys.fromPermissions(listOf("pc.use", "lesson.manage.all")))
        assertEquals(listOf("ai"), MeDesktopConfig.menusOf("""{"desktop":{"menus":["ai"]},"x":1}"""))
        assertEquals(emptyList(), MeDesktopConfig.menusOf("""{"desktop":{"menus":null}}"""))
        assertNull(MeDesktopConfig.menusOf("""{"phone":{}}"""))
        assertNull(MeDesktopConfig.menusOf("not json"))
    }

    @Test
    fun messagesCodesAndUserRules() {
        assertEquals(listOf("잠시", "59초", "2분", "60분", "2시간"), listOf(null, 59L, 61L, 3599L, 3601L).map(ServerMessages::waitText))
        assertEquals(ServerErrorCode.SESSION_REVOKED, ServerErrorCode.fromWire("session_revoked", 400))
        assertEquals(ServerErrorCode.CONFLICT, ServerErrorCode.fromWire("???", 409))
        assertEquals(ServerErrorCode.INTERNAL, ServerErrorCode.fromWire(null, 503))
        assertEquals(ServerErrorCode.UNKNOWN, ServerErrorCode.fromWire(null, 401))

        val admin = TestServer.ADMIN_USER
        assertTrue(admin.isAdmin && admin.has("pc.use") && !admin.memberOnly)
        assertFalse(TestServer.MEMBER_USER.has("pc.use"))
        assertTrue(User("x", status = "suspended").isSuspended && TestServer.MEMBER_USER.memberOnly)
        assertTrue(ServerError(ServerErrorCode.NOT_SIGNED_IN, "").endsSession)
    }

    @Test
    fun resultsUnwrapOrThrowTheirServerMessage() {
        assertEquals(3, ServerResult.Ok(3).getOrThrow())
        val failure = assertFailsWith<ServerStoreException> { ServerResult.Err(ServerError(ServerErrorCode.FORBIDDEN, "안 돼요")).getOrThrow() }
        assertEquals("안 돼요", failure.serverMessageOr("기본"))
        assertEquals("기본", IllegalStateException().serverMessageOr("기본"))
    }
}
