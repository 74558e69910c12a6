package com.velnerio.core.export

import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PdfLayoutRulesTest {
    @Test
    fun aHeadingKeepsTheNextOpeningOnlyWhenBothFitAPage() {
        // 20 + 64 = 84 kept without a next block.
        assertFalse(PdfLayoutRules.headingNeedsNewPage(20f, null, 84f, 800f))
        assertTrue(PdfLayoutRules.headingNeedsNewPage(20f, null, 83f, 800f))
        // 20 + 10 + 200 = 230 kept together.
        assertTrue(PdfLayoutRules.headingNeedsNewPage(20f, 200f, 229f, 800f))
        assertFalse(PdfLayoutRules.headingNeedsNewPage(20f, 200f, 230f, 800f))
        // Too tall for any page: only the default keep counts.
        assertFalse(PdfLayoutRules.headingNeedsNewPage(20f, 900f, 100f, 800f))
    }

    @Test
    fun imageDpiStepsDownAndOnlyFewImagesAreInFullColour() {
        assertEquals(listOf(160f, 130f, 130f, 110f, 90f, 72f), listOf(6, 7, 20, 60, 150, 151).map(PdfLayoutRules::imageDpi))
        assertTrue(PdfLayoutRules.imageFullColor(6))
        assertFalse(PdfLayoutRules.imageFullColor(7))
    }

    @Test
    fun nonClosingOutputStreamLeavesTheTargetOpen() {
        var closed = false
        val target = object : ByteArrayOutputStream() {
            override fun close() { closed = true }
        }
        NonClosingOutputStream(target).use { it.write(byteArrayOf(1, 2, 3, 4), 1, 2) }
        assertFalse(closed)
        assertContentEquals(byteArrayOf(2, 3), target.toByteArray())
    }
}
