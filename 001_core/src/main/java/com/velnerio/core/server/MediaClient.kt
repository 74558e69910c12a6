package com.velnerio.core.server

import java.io.File

/**
 * Client for uploading and fetching server media.
 */
public interface MediaClient {
    /**
     * Only the original file is required; clean and thumb default to null.
     */
    public suspend fun upload(
        spec: MediaSpec,
        original: File,
        clean: File? = null,
        thumb: File? = null,
    ): ServerResult<MediaInfo>

    /**
     * Without a variant argument, the "original" variant is requested.
     */
    public suspend fun file(
        mediaId: String,
        variant: String = MediaVariant.ORIGINAL,
    ): ServerResult<File>

    /** Streaming URL for the given media. */
    public fun streamUrl(mediaId: String): String

    /**
     * Drop locally-cached server-media bytes. No-op by default.
     */
    public suspend fun clearCache() {}
}
