package com.velnerio.core.export

/** 순수 레이아웃 규칙. */
object PdfLayoutRules {
    /** 헤딩 아래에 최소한 확보할 높이. */
    const val HEADING_DEFAULT_KEEP = 64f

    /** 헤딩 뒤 첫 블록과의 사이 공백. */
    const val HEADING_GAP = 10f

    /**
     * 헤딩을 현재 커서에서 시작하면 새 페이지로 넘겨야 하는지.
     * 다음 블록의 첫 부분([nextOpening])이 헤딩과 함께 한 페이지에 들어갈 수 있으면 그만큼도 확보한다.
     */
    fun headingNeedsNewPage(
        headingHeight: Float,
        nextOpening: Float?,
        remaining: Float,
        fullPageHeight: Float,
    ): Boolean {
        // The base reservation is the heading plus 64pt; for example, a 20pt heading keeps 84pt.
        var keep = headingHeight + HEADING_DEFAULT_KEEP
        if (nextOpening != null) {
            val together = headingHeight + HEADING_GAP + nextOpening
            // The heading and its next block's opening are reserved together only if they fit on
            // one page, since a new page couldn't hold them either.
            if (together <= fullPageHeight) {
                keep = maxOf(keep, together)
            }
        }
        return keep > remaining
    }

    /** 사진 장수에 따른 해상도(dpi). */
    fun imageDpi(imageCount: Int): Float = when {
        // The dpi drops as the photo count rises; for example, 7 photos give 130 and 200 give 72.
        imageCount <= 6 -> 160f
        imageCount <= 20 -> 130f
        imageCount <= 60 -> 110f
        imageCount <= 150 -> 90f
        else -> 72f
    }

    /** 6장 이하일 때만 풀컬러. */
    fun imageFullColor(imageCount: Int): Boolean = imageCount <= 6
}
