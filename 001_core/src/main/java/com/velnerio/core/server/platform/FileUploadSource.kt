/*
 * Streams a local file to a suspending consumer in 64 KiB chunks on the IO dispatcher; length is
 * read from the file each time it is accessed.
 */
package com.velnerio.core.server.platform

import com.velnerio.core.server.UploadSource
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 로컬 파일 업로드 소스. 백그라운드(IO)에서 읽는다.
 */
class FileUploadSource(
  private val file: File,
  override val contentType: String,
) : UploadSource {

  override val length: Long get() = file.length()

  override suspend fun read(consumer: suspend (ByteArray, Int) -> Unit) {
    withContext(Dispatchers.IO) {
      FileInputStream(file).use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // The same buffer is reused for every chunk, so the consumer must copy any bytes it
          // keeps before returning.
          if (read > 0) consumer(buffer, read)
        }
      }
    }
  }
}
