package com.velnerio.core.common

import java.time.LocalDate
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.Serializable

class KoreanFormatTest {
    @Serializable
    data class Row(val name: String = "", val count: Int = 0)

    @Test
    fun formatsNumbersWonDatesAndJson() {
        assertEquals("1,234,567원", KoreanFormat.won(1_234_567))
        assertEquals("-", KoreanFormat.won(null))
        assertEquals("2.5", KoreanFormat.quantity(2.50))
        assertEquals("2026년 4월 3일 (금)", KoreanFormat.dateLong(LocalDate.of(2026, 4, 3)))
        assertEquals(Row("a", 0), AppJson.decodeFromString(Row.serializer(), """{"name":"a","count":null,"x":1}"""))
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            assertEquals("1,234,567원 2.5", KoreanFormat.won(1_234_567) + " " + KoreanFormat.quantity(2.5))
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun parseAmountTakesDigitsAndKoreanUnits() {
        assertEquals(63_500L, KoreanFormat.parseAmount("6만3천500원"))
        assertEquals(60_000L, KoreanFormat.parseAmount("6만"))
        assertEquals(1_200_000L, KoreanFormat.parseAmount("」」[1,200,000원"))
        assertEquals(10_000L, KoreanFormat.parseAmount("만원 10000"))
        assertNull(KoreanFormat.parseAmount("금액 없음"))
        assertNull(KoreanFormat.parseAmount(" "))
    }

    @Test
    fun parseDateReadsManyFormsAndRefusesImpossibleDates() {
        val day = LocalDate.of(2026, 4, 3)
        assertEquals(day, KoreanFormat.parseDate("2026-04-03T09:00:00Z"))
        assertEquals(day, KoreanFormat.parseDate("26/04/03"))
        assertEquals(LocalDate.of(1998, 4, 3), KoreanFormat.parseDate("98.4.3"))
        assertEquals(day, KoreanFormat.parseDate("20260403"))
        assertEquals(day, KoreanFormat.parseDate("260403"))
        assertNull(KoreanFormat.parseDate("2026-02-30"))
        assertNull(KoreanFormat.parseDate("20261301"))
        assertNull(KoreanFormat.parseDate("4월"))
    }

    @Test
    fun phonesAreNormalizedAndGrouped() {
        assertEquals("01012345678", KoreanFormat.normalizePhone("010-1234-5678"))
        assertEquals("010-1234-5678", KoreanFormat.phone("01012345678"))
        assertEquals("02-1234-5678", KoreanFormat.phone("0212345678"))
        assertEquals("031-123-4567", KoreanFormat.phone("031 123 4567"))
        assertEquals("02-123-4567", KoreanFormat.phone("021234567"))
        assertEquals("1588-1234", KoreanFormat.phone("15881234"))
        assertEquals("+82 10", KoreanFormat.phone(" +82 10 "))
    }
}
