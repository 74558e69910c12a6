package com.velnerio.core.server

import java.io.File

/**
 * A source photo: its [spec], the [original] file and an optional [clean] variant.
 */
data class MigrationPhoto(
    val spec: MediaSpec,
    val original: File,
    val clean: File? = null,
)
