package com.velnerio.core.server.platform

import java.io.File

/** Length of [file] in bytes. */
internal suspend fun fileSize(file: File): Long =
    file.length()
