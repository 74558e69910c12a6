package com.velnerio.core.export

import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream

/** write만 위임하고 close는 flush로 대신한다(대상 스트림은 호출자가 직접 닫음). */
open class NonClosingOutputStream(out: OutputStream) : FilterOutputStream(out) {
    /**
     * FilterOutputStream writes an array range one byte at a time, so this passes the range
     * straight through.
     */
    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

    @Throws(IOException::class)
    override fun close() = out.flush()
}
