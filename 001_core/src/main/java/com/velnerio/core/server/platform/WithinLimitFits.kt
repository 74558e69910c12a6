package com.velnerio.core.server.platform

import java.io.File

/** Whether [smaller] is a regular file whose length lies in `1..limit` bytes. Missing or empty files fail. */
internal suspend fun withinLimitFits(smaller: File, limit: Long): Boolean =
    smaller.isFile && smaller.length() in 1..limit
