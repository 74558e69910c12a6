package com.velnerio.core.server.platform

import java.io.File

/** Whether [file] is a regular file whose length lies in `1..limit` bytes. Missing or empty files fail. */
internal suspend fun fitsWithinLimit(file: File, limit: Long): Boolean =
    file.isFile && file.length() in 1..limit
