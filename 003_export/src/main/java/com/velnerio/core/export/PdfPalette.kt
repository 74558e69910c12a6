package com.velnerio.core.export

/** PDF 고정 팔레트(ARGB). */
object PdfPalette {
    /**
     * The 0xFF alpha sets the sign bit, so toInt() yields a negative Int; every colour here is
     * fully opaque.
     */
    val ACCENT = 0xFF3182F6.toInt()

    val ACCENT_SOFT = 0xFFE8F3FF.toInt()

    /** 본문 텍스트. */
    val TEXT = 0xFF191F28.toInt()

    /** 표 헤더 글자. */
    val HEADER_TEXT = 0xFF4E5968.toInt()

    /** 보조 텍스트. */
    val TEXT_SECONDARY = 0xFF6B7684.toInt()

    /** 캡션. */
    val CAPTION = 0xFF8B95A1.toInt()

    /** 표 헤더 채움. */
    val HEADER_FILL = 0xFFF2F4F6.toInt()

    /** 표 줄무늬. */
    val ZEBRA = 0xFFF9FAFB.toInt()

    /** 패널 채움 — ZEBRA와 동색. */
    val PANEL = ZEBRA

    /** 구분선. */
    val HAIRLINE = 0xFFE5E8EB.toInt()

    /** 테두리 등 중간톤. */
    val OUTLINE = 0xFFD1D6DB.toInt()

    val WHITE = 0xFFFFFFFF.toInt()

    /**
     * A new list is built on each access, and it holds the same value twice because PANEL equals
     * ZEBRA.
     */
    val all: List<Int>
        get() = listOf(
            ACCENT,
            ACCENT_SOFT,
            TEXT,
            HEADER_TEXT,
            TEXT_SECONDARY,
            CAPTION,
            HEADER_FILL,
            ZEBRA,
            PANEL,
            HAIRLINE,
            OUTLINE,
            WHITE,
        )
}
