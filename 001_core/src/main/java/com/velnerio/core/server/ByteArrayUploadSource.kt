package com.velnerio.core.server

/**
 * [UploadSource] backed by a [ByteArray], handed to the consumer in chunks of at most [CHUNK] bytes.
 */
internal class ByteArrayUploadSource(
    private val data: ByteArray,
    override val contentType: String,
) : UploadSource {

    override val length: Long get() = data.size.toLong()

    override suspend fun read(consumer: suspend (chunk: ByteArray, count: Int) -> Unit) {
        var offset = 0
        // One buffer is reused for every chunk, so the consumer must finish with it before
        // returning.
        val buffer = ByteArray(CHUNK)
        while (offset < data.size) {
            // A 150 KiB array arrives as 64, 64 and 22 KiB chunks.
            val n = minOf(CHUNK, data.size - offset)
            data.copyInto(buffer, destinationOffset = 0, startIndex = offset, endIndex = offset + n)
            consumer(buffer, n)
            offset += n
        }
    }

    private companion object { const val CHUNK = 64 * 1024 }
}
