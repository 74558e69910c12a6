package com.velnerio.core.server

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable

class DefaultServerClientTest {
    @Serializable
    data class Item(val name: String, val count: Int = 0)

    @Test
    fun urlsAddTheLeadingSlashAndDropNullQueryValues() {
        val client = Wired { respond("") }.client
        assertEquals("https://server.test/api/v1/me?q=a%20b", client.url("me", mapOf("q" to "a b", "x" to null)))
        assertEquals("https://server.test/api/v1/me", client.url("/me", mapOf("x" to null)))
    }

    @Test
    fun theVerbsSendAndDecode() = runBlocking {
        val engine = MockEngine { request -> json(if (request.method == HttpMethod.Delete) "" else """{"name":"n","count":2}""") }
        val client = serverClientForTest(engine)
        assertEquals(TestServer.STAFF_PRO_USER, client.user.value)
        assertEquals(Item("n", 2), client.get<Item>("items/1", mapOf("q" to "x")).valueOrNull())
        assertEquals(Item("n", 2), client.post<Item, Item>("/items", Item("a")).valueOrNull())
        assertEquals(Item("n", 2), client.put<Item, Item>("/items/1", Item("b")).valueOrNull())
        assertTrue(client.patch<Item, Unit>("/items/1", Item("c")) is ServerResult.Ok)
        assertTrue(client.delete("/items/1") is ServerResult.Ok)
        assertEquals("n", client.requestLong("post", "/long", body = "{}") { serverJson.decodeFromString(Item.serializer(), it).name }.valueOrNull())
        val sent = engine.requestHistory
        assertEquals(listOf("GET", "POST", "PUT", "PATCH", "DELETE", "POST"), sent.map { it.method.value })
        assertEquals("x", sent[0].url.parameters["q"])
        assertEquals("""{"name":"c","count":0}""", sent[3].text)
        assertTrue(sent.all { it.headers["Authorization"] == "Bearer ${TestServer.ACCESS_TOKEN}" })
        assertEquals(ServerResult.Ok("Bearer ${TestServer.ACCESS_TOKEN}"), client.authorization())
    }

    @Test
    fun anUndecodableAnswerIsTheUnreadableError() = runBlocking {
        val client = serverClientForTest(MockEngine { json("""{"count":"many"}""") })
        val error = (client.get<Item>("/items/1") as ServerResult.Err).error
        assertEquals(ServerErrorCode.UNKNOWN to SERVER_UNREADABLE_MESSAGE, error.code to error.message)
    }

    @Test
    fun uploadAndDownloadStream() = runBlocking {
        val payload = ByteArray(150 * 1024) { (it % 251).toByte() }
        var uploaded = ByteArray(0)
        val engine = MockEngine { request ->
            when (request.method) {
                HttpMethod.Put -> { uploaded = request.body.toByteArray(); json("""{"ok":true}""") }
                else -> if (request.url.encodedPath.endsWith("/missing")) error(HttpStatusCode.NotFound, "not_found")
                else respond(payload)
            }
        }
        val client = serverClientForTest(engine)
        assertEquals("""{"ok":true}""", client.upload("/files/1", mapOf("k" to null), UploadSource.bytes(payload, "image/png")).valueOrNull())
        val put = engine.requestHistory.single()
        assertEquals(payload.size.toLong() to "image/png", put.body.contentLength to put.body.contentType.toString())
        assertContentEquals(payload, uploaded)

        val sink = ByteArrayDownloadSink()
        assertTrue(client.download("/files/1", emptyMap(), sink) is ServerResult.Ok)
        assertContentEquals(payload, sink.getBytes())
        val missing = (client.download("/files/missing", emptyMap(), sink) as ServerResult.Err).error
        assertEquals(ServerErrorCode.NOT_FOUND, missing.code)
    }

    @Test
    fun onlyAnAnswerTimeoutCountsAsATimeout() {
        assertTrue(DefaultServerClient.isAnswerTimeout(IOException("wrapped", SocketTimeoutException("Read timed out"))))
        assertFalse(DefaultServerClient.isAnswerTimeout(SocketTimeoutException("x").apply { initCause(ConnectTimeoutException("c")) }))
        assertFalse(DefaultServerClient.isAnswerTimeout(SocketTimeoutException("connect timed out")))
        assertFalse(DefaultServerClient.isAnswerTimeout(IOException("reset")))
    }

    @Test
    fun aRequestTimeoutIsATimeout() = runBlocking {
        val client = serverClientForTest(MockEngine { throw SocketTimeoutException("Read timed out") })
        val error = (client.get<Unit>("/me") as ServerResult.Err).error
        assertEquals(ServerErrorCode.NETWORK, error.code)
        assertTrue(error.isTimeout)
    }
}
