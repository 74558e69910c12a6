package com.velnerio.core.server.platform

import com.velnerio.core.server.TokenVault
import com.velnerio.core.server.TokenVaultUnavailableException
import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.Win32Exception
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [TokenVault] that keeps the Bearer token in a session file as the [MAGIC] header followed by
 * the platform-protected UTF-8 token bytes.
 *
 * Platform wrapping is abstracted behind [Protector] so the core is testable: production uses
 * [WindowsDpapi], a Win32 call via JNA (`Crypt32Util`).
 *
 * Reads return null on an undecryptable blob and fail with [TokenVaultUnavailableException] on an
 * unreadable file; a missing file reads as "no token".
 */
class DpapiTokenVault(
    private val file: File = defaultSessionFile(),
    private val protector: Protector = WindowsDpapi,
) : TokenVault {

    /** Protect/unprotect for the token blob; swappable for tests and other platforms. */
    interface Protector {
        fun protect(plain: ByteArray): ByteArray

        /**
         * Decrypts [blob]; null when the blob is not a valid protected payload (corruption or a
         * foreign user). Callers treat null as "no usable token".
         */
        fun unprotect(blob: ByteArray): ByteArray?
    }

    /**
     * Serializes read, write and clear of this instance; another instance on the same file does
     * not share it.
     */
    private val lock = Any()

    override suspend fun read(): String? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // A missing file, or a directory at that path, reads as no token rather than an error.
            if (!file.isFile) return@synchronized null
            val blob = try {
                file.readBytes()
            } catch (e: IOException) {
                // Unreadable (locked/permissions) is not the same as "no token".
                throw TokenVaultUnavailableException("session file unreadable", e)
            }
            // Only blobs that start with our header are read; anything else is "no token".
            if (blob.size <= MAGIC.size || !blob.copyOf(MAGIC.size).contentEquals(MAGIC)) return@synchronized null
            // A decryption failure yields null -> no usable token.
            protector.unprotect(blob.copyOfRange(MAGIC.size, blob.size))?.toString(Charsets.UTF_8)
        }
    }

    override suspend fun write(value: String) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // Protection runs before any file is touched, so a failure here leaves the
                // existing session file unchanged.
                val blob = MAGIC + protector.protect(value.toByteArray(Charsets.UTF_8))
                file.parentFile?.mkdirs() // %LOCALAPPDATA%\FlexHelper may not exist yet
                // The temp file sits beside the target so the move stays within one directory;
                // clear also removes it.
                val temp = File(file.path + ".tmp")
                temp.writeBytes(blob)
                try {
                    // With an atomic move a reader sees either the old or the new blob, never a
                    // partly written one.
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } catch (e: AtomicMoveNotSupportedException) {
                    // Fallback when atomic rename is unsupported; the old file is still replaced,
                    // without that guarantee.
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    override suspend fun clear() {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // Drop the session file and any leftover temp file.
                file.delete()
                File(file.path + ".tmp").delete()
            }
        }
    }

    /** Windows DPAPI, current user scope, with a fixed entropy. */
    object WindowsDpapi : Protector {
        /**
         * Must match between protect and unprotect; changing it makes existing session files
         * undecryptable, which read reports as no token.
         */
        private val ENTROPY = "FLEX HELPER session v1".toByteArray(Charsets.UTF_8)
        /**
         * Makes the call fail instead of showing a prompt.
         */
        private const val CRYPTPROTECT_UI_FORBIDDEN = 0x1

        override fun protect(plain: ByteArray): ByteArray =
            Crypt32Util.cryptProtectData(plain, ENTROPY, CRYPTPROTECT_UI_FORBIDDEN, "FLEX HELPER", null)

        override fun unprotect(blob: ByteArray): ByteArray? =
            try {
                Crypt32Util.cryptUnprotectData(blob, ENTROPY, CRYPTPROTECT_UI_FORBIDDEN, null)
            } catch (e: Win32Exception) {
                null // corrupted or belongs to another user -> treated as no token
            }
    }

    companion object {
        /** Header ("FHS1") prepended to our blobs and checked on read. */
        private val MAGIC = "FHS1".toByteArray(Charsets.US_ASCII)

        /** `%LOCALAPPDATA%\FlexHelper\session.bin`, falling back to `~/AppData/Local` when unset or blank. */
        fun defaultSessionFile(): File {
            val base = System.getenv("LOCALAPPDATA").orEmpty().ifBlank {
                File(System.getProperty("user.home"), "AppData/Local").path
            }
            return File(File(base, "VelneRio"), "session.bin")
        }
    }
}
