package com.velnerio.core.server

/**
 * One local source of migration data.
 */
interface MigrationSource {
    /** Kind of this source. */
    val kind: String

    /**
     * Reads the source into a migration payload. [ids] mints the deterministic
     * per-install ids (see [MigrationIds]).
     */
    suspend fun read(ids: MigrationIds): MigrationPayload?
}
