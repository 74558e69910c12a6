package com.velnerio.core.server

import java.security.MessageDigest

/**
 * Deterministic per-install UUIDv5 ids for local records.
 *
 * The fixed [NAMESPACE] is the v5 namespace; the name is the install id plus the
 * record's local identity ("inv:17", "member:b2c", "media:2026-07/scan.jpg"), so a
 * given (installId, key) always maps to the same id.
 */
class MigrationIds(val installId: String) {
    /** Inventory row, keyed by its local id. */
    fun inventory(localId: Long): String = of("inv:$localId")

    /** Stock row, keyed by its local id. */
    fun stockRow(localId: Long): String = of("stockrow:$localId")

    /** Contract row. */
    fun contract(localId: Long): String = of("contract:$localId")

    /** Member grouping, keyed by [groupKey]. */
    fun member(groupKey: String): String = of("member:$groupKey")

    /** Photo asset, keyed by relative path. */
    fun media(relativePath: String): String = of("media:$relativePath")

    /** Generic keyed id — the shared derivation for any local record. */
    fun of(kindAndKey: String): String = uuid5(NAMESPACE, "$installId:$kindAndKey")

    companion object {
        // Fixed application namespace. Changing this string re-keys every
        // previously derived id.
        const val NAMESPACE = "6f0e1c1a-5b7e-4a54-9d0b-2f6c1e7a9b10"

        /** RFC 4122 §4.3 name-based (v5) UUID — SHA-1 of namespace + name. */
        fun uuid5(namespace: String, name: String): String {
            // Dashes are removed and hex pairs parsed, so a UUID string yields 16 bytes; a non-hex
            // character throws NumberFormatException.
            val ns = namespace.replace("-", "").chunked(2)
                .map { it.toInt(16).toByte() }.toByteArray()
            require(ns.size == 16) { "namespace must be a UUID" }
            // Namespace bytes go in before name bytes; reversing them changes every id.
            val sha = MessageDigest.getInstance("SHA-1").apply {
                update(ns)
                update(name.toByteArray(Charsets.UTF_8))
            }.digest()
            // SHA-1 gives 20 bytes; only the first 16 form the UUID.
            val b = sha.copyOf(16)
            // Example: 0xa3 becomes 0x53, with the high nibble forced to 5.
            b[6] = ((b[6].toInt() and 0x0f) or 0x50).toByte()  // version 5
            // Example: 0xff becomes 0xbf, with the top two bits forced to 10.
            b[8] = ((b[8].toInt() and 0x3f) or 0x80).toByte()  // RFC 4122 variant
            val h = b.joinToString("") { "%02x".format(it) }
            return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-" +
                "${h.substring(16, 20)}-${h.substring(20)}"
        }
    }
}
