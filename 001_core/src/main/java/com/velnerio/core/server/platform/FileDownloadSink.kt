package com.velnerio.core.server.platform

import com.velnerio.core.server.DownloadSink
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Streams a download to [file] with direct file I/O.
 *
 * Owns its own stream, opened lazily on first [write] (or [reset]); [reset] (re)opens truncating it,
 * [write] appends. [close] releases the stream.
 */
class FileDownloadSink(private val file: File) : DownloadSink {

    private var out: FileOutputStream? = null

    override suspend fun reset() = withContext(Dispatchers.IO) {
        // Closes any earlier stream before reopening so its handle is not left open.
        out?.close()
        file.parentFile?.mkdirs()
        out = FileOutputStream(file, /* append = */ false) // truncate a stale / partial file
    }

    /**
     * Without a prior reset this appends to whatever the file already holds.
     */
    override suspend fun write(chunk: ByteArray, count: Int) = withContext(Dispatchers.IO) {
        (out ?: FileOutputStream(file, /* append = */ true).also { out = it }).write(chunk, 0, count)
    }

    /** Releases the file handle. Safe to call when no stream was opened. */
    fun close() {
        // Close errors are ignored so out is always cleared.
        runCatching { out?.close() }
        out = null
    }
}
