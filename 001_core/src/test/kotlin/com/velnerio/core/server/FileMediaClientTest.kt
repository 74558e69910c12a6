package com.velnerio.core.server

import com.velnerio.core.server.platform.FileMediaClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FileMediaClientTest {
    private val dir: File = Files.createTempDirectory("media").toFile()

    @Test
    fun uploadSendsOriginalThenThumbAndReturnsTheLastInfo() = runBlocking {
        val bodies = mutableListOf<ByteArray>()
        val engine = MockEngine { request ->
            bodies += request.body.toByteArray()
            val variant = request.url.encodedPath.substringAfterLast('/')
            json("""{"id":"m 1","hasOriginal":true,"hasThumb":${variant == "thumb"},"size":"3"}""")
        }
        val media = FileMediaClient(serverClientForTest(engine), dir)
        val original = File(dir, "a.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val thumb = File(dir, "t.jpg").apply { writeBytes(byteArrayOf(9)) }
        val spec = MediaSpec("m 1", MediaKind.IMAGE, MediaPurpose.CHAT, "image/png", width = 2, headers = mapOf("x-k" to "v"))

        val info = media.upload(spec, original, thumb = thumb).valueOrNull()!!

        val sent = engine.requestHistory
        assertEquals(listOf("/api/v1/media/m%201/original", "/api/v1/media/m%201/thumb"), sent.map { it.url.encodedPath })
        assertTrue(sent.all { it.method == HttpMethod.Put && it.headers["x-k"] == "v" })
        assertEquals("image", sent[0].url.parameters["kind"])
        assertEquals("2", sent[0].url.parameters["width"])
        assertFalse("height" in sent[0].url.parameters.names())
        assertEquals(listOf("image/png", "image/jpeg"), sent.map { it.body.contentType.toString() })
        assertContentEquals(byteArrayOf(1, 2, 3), bodies[0])
        assertTrue(info.hasThumb)
        assertEquals(3L, info.size)
    }

    @Test
    fun oversizedOriginalIsRefusedWithoutARequest() = runBlocking {
        val engine = MockEngine { respond("") }
        val media = FileMediaClient(serverClientForTest(engine), dir)
        val big = File(dir, "big").apply { writeBytes(ByteArray(MediaLimits.IMAGE_MAX_BYTES.toInt() + 1)) }
        val result = media.upload(MediaSpec("m", MediaKind.IMAGE, MediaPurpose.CHAT, "image/png"), big)
        assertEquals(ServerErrorCode.BAD_REQUEST, (result as ServerResult.Err).error.code)
        assertTrue(engine.requestHistory.isEmpty())
    }

    @Test
    fun fileIsDownloadedOnceThenServedFromTheCacheUntilCleared() = runBlocking {
        val engine = MockEngine { request ->
            if (request.url.encodedPath.endsWith("/gone/original")) error(HttpStatusCode.NotFound, "not_found")
            else respond(byteArrayOf(7, 8))
        }
        val media = FileMediaClient(serverClientForTest(engine), dir)
        val first = media.file("m1").valueOrNull()!!
        val second = media.file("m1").valueOrNull()!!
        assertEquals(first, second)
        assertContentEquals(byteArrayOf(7, 8), second.readBytes())
        assertEquals(1, engine.requestHistory.size)

        val missing = media.file("gone") as ServerResult.Err
        assertEquals(ServerErrorCode.NOT_FOUND, missing.error.code)
        assertEquals(listOf(first.name), dir.list()!!.toList())

        media.clearCache()
        assertTrue(dir.list()!!.isEmpty())
        assertEquals("https://server.test/api/v1/media/a%2Fb/original", media.streamUrl("a/b"))
    }
}
