package com.velnerio.core.server

/**
 * Destination for a streamed binary download.
 *
 * Implementations MUST be `suspend`-safe — the call site is a suspend fun.
 */
public interface DownloadSink {

    /**
     * Resets the sink's accumulated state so a single sink instance can be
     * reused.
     */
    public suspend fun reset()

    /**
     * Write [count] bytes from [chunk] starting at offset 0. The slice
     * beyond [count] may be a stale buffer; implementations MUST honor
     * [count] rather than appending the whole array.
     */
    public suspend fun write(chunk: ByteArray, count: Int)
}
