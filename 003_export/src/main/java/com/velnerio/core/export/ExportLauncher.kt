package com.velnerio.core.export

import java.io.OutputStream

/**
 * 내보내기 런처.
 *  - saveAs: 다른 이름으로 저장.
 *  - share: 공유.
 */
interface ExportLauncher {
    /**
     * Both methods take the same suspend writer, so one content producer can feed either target.
     */
    fun saveAs(fileName: String, format: ExportFormat, writer: suspend (OutputStream) -> Unit)
    fun share(fileName: String, format: ExportFormat, writer: suspend (OutputStream) -> Unit)

    /** 내보내기 진행 중 여부. */
    fun isWorking(): Boolean = false
}
