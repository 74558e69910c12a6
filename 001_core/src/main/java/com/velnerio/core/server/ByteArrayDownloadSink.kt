package com.velnerio.core.server

/**
 * In-memory [DownloadSink] that accumulates every streamed byte into a single grown [ByteArray].
 *
 * Every byte is held in memory until [getBytes] is called, so it suits responses that fit in memory.
 *
 * Thread-safety: NOT thread-safe.
 */
public class ByteArrayDownloadSink : DownloadSink {

    private var buffer = ByteArray(INITIAL)
    private var size = 0

    /** Returns the accumulated bytes (trimmed). Call AFTER the download call has returned. */
    public fun getBytes(): ByteArray = buffer.copyOf(size)

    override suspend fun reset() {
        // The grown buffer is dropped, so capacity returns to the initial 8 KiB.
        buffer = ByteArray(INITIAL)
        size = 0
    }

    override suspend fun write(chunk: ByteArray, count: Int) {
        if (count <= 0) return
        val needed = size + count
        if (needed > buffer.size) {
            // Double the capacity until the new bytes fit.
            var newCap = buffer.size * 2
            // Capacity doubles from 8 KiB; writing 20,000 bytes into an empty sink grows it to 32
            // KiB.
            while (newCap < needed) newCap *= 2
            buffer = buffer.copyOf(newCap)
        }
        // Only the first count bytes are copied, because the rest of chunk may be stale.
        chunk.copyInto(buffer, destinationOffset = size, startIndex = 0, endIndex = count)
        size = needed
    }

    private companion object {
        const val INITIAL = 8 * 1024
    }
}
