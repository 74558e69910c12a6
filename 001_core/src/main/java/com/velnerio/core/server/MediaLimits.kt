package com.velnerio.core.server

/**
 * Size / duration ceilings for media assets.
 */
object MediaLimits {
    /**
     * Binary units: 8 MB is 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    const val IMAGE_MAX_BYTES: Long = 8 * 1024 * 1024      // 8 MB
    const val VIDEO_MAX_BYTES: Long = 50 * 1024 * 1024     // 50 MB
    const val THUMB_MAX_BYTES: Long = 300 * 1024           // 300 KB
    const val VIDEO_MAX_DURATION_MS: Long = 60 * 1000L     // 60 s
}
