package com.velnerio.core.server

/**
 * [contentType]·[length]를 가진 업로드 본문으로, 바이트를 청크 단위로 소비자에게 넘긴다.
 */
public interface UploadSource {

    /** 본문의 MIME 타입 (예: `image/jpeg`). */
    public val contentType: String

    /** 본문 길이(바이트). */
    public val length: Long

    /** 업로드 본문을 청크로 스트리밍한다. */
    public suspend fun read(consumer: suspend (ByteArray, Int) -> Unit)

    /**
     * The factory sits on the interface, so callers get an in-memory source without naming the
     * implementing class.
     */
    public companion object {
        /** 인메모리 [ByteArray] 소스를 만든다. */
        public fun bytes(data: ByteArray, contentType: String): UploadSource =
            ByteArrayUploadSource(data, contentType)
    }
}
