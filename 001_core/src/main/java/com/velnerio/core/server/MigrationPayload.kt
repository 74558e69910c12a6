package com.velnerio.core.server

/** Everything a source contributed: a summary, photos and ordered batches. */
data class MigrationPayload(
    val summary: PhoneSummary,
    val photos: List<MigrationPhoto>,
    val batches: List<MigrationBatch>,
)
