package com.velnerio.core.common

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 한국식 표시 포매팅. 금액·날짜·전화번호를 일관되게 보여준다.
 * 입력 파싱은 "1,200,000원", "」」[1,200,000원" 처럼
 * 문맥이 붙어 있어도 숫자만 뽑아 처리한다.
 */
object KoreanFormat {

    private val isoDate = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    // 호출 시마다 새 DecimalFormat 을 만든다. 기기 로캘과 무관하게 한국식 기호(쉼표, 점)를 쓴다.
    private fun grouping() = DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.KOREA))
    /**
     * At most two fraction digits, trailing zeros dropped: 2.50 → "2.5".
     */
    private fun decimal() = DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.KOREA))

    fun number(value: Long): String = grouping().format(value)
    fun won(amount: Long?): String = amount?.let { "${number(it)}원" } ?: "-"
    fun quantity(value: Double): String = decimal().format(value)

    fun date(date: LocalDate?): String = date?.format(isoDate) ?: "-"

    fun dateLong(date: LocalDate): String =
        "${date.year}년 ${date.monthValue}월 ${date.dayOfMonth}일 (${dayOfWeek(date.dayOfWeek)})"

    fun monthDay(date: LocalDate): String = "${date.monthValue}월 ${date.dayOfMonth}일"

    fun yearMonth(year: Int, month: Int) = "${year}년 ${month}월"

    fun dateTime(value: LocalDateTime): String = value.format(dateTime)

    fun dayOfWeek(d: DayOfWeek): String = when (d) {
        DayOfWeek.MONDAY -> "월"
        DayOfWeek.TUESDAY -> "화"
        DayOfWeek.WEDNESDAY -> "수"
        DayOfWeek.THURSDAY -> "목"
        DayOfWeek.FRIDAY -> "금"
        DayOfWeek.SATURDAY -> "토"
        DayOfWeek.SUNDAY -> "일"
    }

    /**
     * 금액 문자열에서 정수(원)만 추출한다.
     *  - "1,200,000원" / "」」[1,200,000원" → 1200000
     *  - 한글 단위 "6만3500원"/"6만" → 63500 / 60000
     * 숫자가 없으면 null.
     */
    fun parseAmount(text: String?): Long? {
        if (text.isNullOrBlank()) return null
        val t = text.replace(" ", "").replace(",", "")
        // 한글 단위 금액 우선 (만/천)
        if (t.contains('만') || t.contains('천')) {
            var total: Long = 0
            val man = Regex("""(\d+)만""").find(t)?.groupValues?.get(1)?.toLongOrNull()
            val cheon = Regex("""(\d+)천""").find(t)?.groupValues?.get(1)?.toLongOrNull()
            // Digits after the last 만 or 천 up to the end: "6만3천500원" gives 60000 + 3000 + 500 =
            // 63500.
            val rest = Regex("""(?:만|천)(\d+)(?:원)?$""").find(t)?.groupValues?.get(1)?.toLongOrNull()
            if (man != null) total += man * 10_000
            if (cheon != null) total += cheon * 1_000
            if (rest != null) total += rest
            // A unit with no digits before it, like "만원", falls through to plain digit extraction.
            if (man != null || cheon != null) return total
        }
        val digits = t.filter { it.isDigit() }
        if (digits.isEmpty()) return null
        // 앞 15자리까지만 써서 Long 오버플로를 막는다.
        return digits.take(15).toLongOrNull()
    }

    /**
     * "2026-04-03", "26/04/03", "20260403", "2026.04.03" 등 다양한 형식 처리.
     */
    fun parseDate(text: String?): LocalDate? {
        if (text.isNullOrBlank()) return null
        val t = text.trim()
        // ISO 우선
        try {
            // take(10) lets "2026-04-03 12:00" or ISO timestamps parse by their date part. The ISO
            // parser is strict, so an impossible date such as 2026-02-30 is not moved to the 28th.
            return LocalDate.parse(t.take(10))
        } catch (_: Throwable) { /* ignore */ }

        // Separators of any kind are ignored; only digit runs count.
        val nums = Regex("""\d+""").findAll(t).map { it.value }.toList()
        try {
            return when {
                // YY/MM/DD 또는 YYYY/MM/DD
                nums.size >= 3 -> {
                    var y = nums[0].toInt()
                    val m = nums[1].toInt()
                    val d = nums[2].toInt()
                    // Two-digit years pivot at 70: "26/04/03" → 2026, "98/04/03" → 1998.
                    if (nums[0].length <= 2) y += if (y >= 70) 1900 else 2000
                    LocalDate.of(y, m, d)
                }
                nums.size == 1 && nums[0].length == 8 -> {
                    val s = nums[0]
                    LocalDate.of(s.substring(0, 4).toInt(), s.substring(4, 6).toInt(), s.substring(6, 8).toInt())
                }
                nums.size == 1 && nums[0].length == 6 -> {
                    val s = nums[0]
                    var y = s.substring(0, 2).toInt()
                    y += if (y >= 70) 1900 else 2000
                    LocalDate.of(y, s.substring(2, 4).toInt(), s.substring(4, 6).toInt())
                }
                else -> null
            }
        } catch (_: Exception) {
            // Out-of-range month or day, or digit runs too long for Int, give null.
            return null
        }
    }

    /** 전화번호에서 숫자만 추출. */
    fun normalizePhone(raw: String?): String = (raw ?: "").filter { it.isDigit() }

    /** 한국식 전화번호 표기 (010-1234-5678, 02-123-4567 등). */
    fun phone(raw: String?): String {
        val d = normalizePhone(raw)
        return when {
            // Mobile numbers split 3-4-4: "01012345678" → "010-1234-5678".
            d.length == 11 && d.startsWith("01") -> "${d.substring(0, 3)}-${d.substring(3, 7)}-${d.substring(7)}"
            d.length == 10 && d.startsWith("02") -> "${d.substring(0, 2)}-${d.substring(2, 6)}-${d.substring(6)}"
            // Other 10-digit numbers split 3-3-4, e.g. area codes like 031.
            d.length == 10 -> "${d.substring(0, 3)}-${d.substring(3, 6)}-${d.substring(6)}"
            d.length == 9 && d.startsWith("02") -> "${d.substring(0, 2)}-${d.substring(2, 5)}-${d.substring(5)}"
            d.length == 8 -> "${d.substring(0, 4)}-${d.substring(4)}"
            else -> (raw ?: "").trim()
        }
    }
}
