package com.velnerio.core.server

/**
 * One request of an ordered plan: HTTP method, path and body, tagged with its
 * [step] and the number of records it carries.
 */
data class MigrationBatch(
    val step: MigrationStep,
    val method: String,
    val path: String,
    val body: String,
    val count: Int,
)
