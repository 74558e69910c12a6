package com.velnerio.core.server

import com.velnerio.core.server.platform.DpapiTokenVault
import com.velnerio.core.server.platform.FileDownloadSink
import com.velnerio.core.server.platform.FileUploadSource
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class PlatformTest {
    private val dir: File = Files.createTempDirectory("platform").toFile()

    /** Flips every byte behind a marker byte; a blob without the marker is refused. */
    private object FlipProtector : DpapiTokenVault.Protector {
        override fun protect(plain: ByteArray) = byteArrayOf(7) + plain.map { (it.toInt() xor 0xff).toByte() }
        override fun unprotect(blob: ByteArray) =
            if (blob.firstOrNull() == 7.toByte()) blob.drop(1).map { (it.toInt() xor 0xff).toByte() }.toByteArray() else null
    }

    @Test
    fun theVaultWritesReadsAndClearsBehindItsHeader() = runBlocking {
        val file = File(dir, "s/session.bin")
        val vault = DpapiTokenVault(file, FlipProtector)
        assertNull(vault.read())
        vault.write("토큰")
        assertEquals("FHS1", file.readBytes().copyOf(4).toString(Charsets.US_ASCII))
        assertFalse("토큰".toByteArray().contentEquals(file.readBytes().copyOfRange(5, file.length().toInt())))
        assertEquals("토큰", vault.read())

        file.writeBytes("FHS2".toByteArray() + FlipProtector.protect("x".toByteArray()))
        assertNull(vault.read())
        file.writeBytes("FHS1".toByteArray() + byteArrayOf(1, 2))
        assertNull(vault.read())

        vault.clear()
        assertFalse(file.exists())
    }

    @Test
    fun anUnreadableSessionFileMakesTheVaultUnavailable() {
        // Reading this file fails with an I/O error on Linux.
        val vault = DpapiTokenVault(File("/proc/self/mem"), FlipProtector)
        assertFailsWith<TokenVaultUnavailableException> { runBlocking { vault.read() } }
    }

    @Test
    fun fileAndByteArraySourcesAndSinksCarryTheBytes() = runBlocking {
        val data = ByteArray(150 * 1024) { (it % 253).toByte() }
        val file = File(dir, "up.bin").apply { writeBytes(data) }
        val source = FileUploadSource(file, "application/pdf")
        assertEquals(data.size.toLong(), source.length)

        val target = File(dir, "down/out.bin")
        val sink = FileDownloadSink(target)
        sink.reset()
        source.read { chunk, count -> sink.write(chunk, count) }
        sink.reset()
        UploadSource.bytes(data, "image/png").read { chunk, count -> sink.write(chunk, count) }
        sink.close()
        assertContentEquals(data, target.readBytes())

        val bytes = ByteArrayDownloadSink()
        bytes.write(byteArrayOf(1, 2, 3), 2)
        bytes.write(ByteArray(20_000) { 5 }, 20_000)
        assertEquals(20_002, bytes.getBytes().size)
        bytes.reset()
        assertEquals(0, bytes.getBytes().size)
    }
}
