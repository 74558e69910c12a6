/*
 * Pairs each export format with its MIME type, file extension and Korean display label.
 */
package com.velnerio.core.export

/** 내보내기 포맷(엑셀/PDF). */
enum class ExportFormat(val mimeType: String, val extension: String, val label: String) {
    XLSX(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "xlsx",
        "엑셀",
    ),
    PDF(
        "application/pdf",
        "pdf",
        "PDF",
    ),
}
