// Stand-in for Windows DPAPI, which exists only on Windows: a DpapiTokenVault.Protector that
// encrypts for the current user with AES-GCM, its key derived from the user name.
package com.velnerio.core.stubs

import com.velnerio.core.server.platform.DpapiTokenVault
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object StandInProtector : DpapiTokenVault.Protector {
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256")
            .digest("stand-in protector:${System.getProperty("user.name")}".toByteArray(Charsets.UTF_8)),
        "AES",
    )

    override fun protect(plain: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also(SecureRandom()::nextBytes)
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain)
    }

    /** A blob this protector did not make fails the GCM tag check and reads as null. */
    override fun unprotect(blob: ByteArray): ByteArray? =
        if (blob.size <= IV_BYTES) {
            null
        } else {
            try {
                cipher(Cipher.DECRYPT_MODE, blob.copyOf(IV_BYTES)).doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
            } catch (e: GeneralSecurityException) {
                null
            }
        }

    private fun cipher(mode: Int, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(TAG_BITS, iv)) }
}
