/*
 * Converts epoch millis to Asia/Seoul date-times and builds Korean labels from them. Labels built
 * from epoch millis go through dateTime or date, so they follow the Seoul calendar day rather than
 * the device zone. LocalDate helpers such as plusDays and weekStart do the calendar arithmetic.
 * The label functions combine these helpers; relative and chatDay, for example, compare the target
 * date with the date of nowMillis.
 */
package com.velnerio.core.ui.time

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/**
 * 화면에 보이는 시간을 한국시간(Asia/Seoul)으로 변환·표시한다.
 */
object SeoulTime {
  val zone = TimeZone.of("Asia/Seoul")
  private val weekdayNames = listOf("월", "화", "수", "목", "금", "토", "일")

  fun dateTime(epochMillis: Long): LocalDateTime =
    Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(zone)

  fun date(epochMillis: Long): LocalDate = dateTime(epochMillis).date

  /** yyyy-MM-dd 형식의 날짜 키. */
  fun dateKey(epochMillis: Long): String = date(epochMillis).toString()

  /** 한국시간 그 날의 00:00 epoch millis. */
  fun startOfDay(date: LocalDate): Long =
    date.atStartOfDayIn(zone).toEpochMilliseconds()

  /** 한국시간 그 날의 hour:minute epoch millis. */
  fun at(date: LocalDate, hour: Int, minute: Int = 0): Long =
    LocalDateTime(date.year, date.monthNumber, date.dayOfMonth, hour, minute)
      .toInstant(zone).toEpochMilliseconds()

  /**
   * Adds minutes as elapsed milliseconds from Seoul midnight, so 90 gives startOfDay plus
   * 5,400,000 ms, which is 01:30.
   */
  fun atMinutes(date: LocalDate, minutes: Int): Long = startOfDay(date) + minutes * 60_000L

  /**
   * Returns null instead of throwing when the key is not a valid ISO date.
   */
  fun parseDate(key: String): LocalDate? = runCatching { LocalDate.parse(key) }.getOrNull()

  fun plusDays(date: LocalDate, days: Int): LocalDate = date.plus(DatePeriod(days = days))

  /** ISO weekday (월=1 … 일=7). */
  fun weekdayNumber(date: LocalDate): Int = date.dayOfWeek.isoDayNumber

  fun weekdayName(date: LocalDate): String = weekdayNames[weekdayNumber(date) - 1]

  /**
   * Out-of-range numbers are clamped, so 0 gives 월 and 9 gives 일.
   */
  fun weekdayName(number: Int): String = weekdayNames[(number - 1).coerceIn(0, 6)]

  /** 그 주 월요일. */
  fun weekStart(date: LocalDate): LocalDate = plusDays(date, -(weekdayNumber(date) - 1))

  // 표시 포맷
  fun dayLabel(date: LocalDate): String =
    "${date.monthNumber}월 ${date.dayOfMonth}일(${weekdayName(date)})"

  fun shortDate(date: LocalDate): String = "${date.monthNumber}월 ${date.dayOfMonth}일"

  fun timeLabel(epochMillis: Long): String {
    val dt = dateTime(epochMillis)
    return timeLabel(dt.hour, dt.minute)
  }

  fun timeLabel(hour: Int, minute: Int): String {
    val period = if (hour < 12) "오전" else "오후"
    // Maps both 0 and 12 to 12, so hour 0 gives 오전 12:00 and hour 13 gives 오후 1.
    val h12 = when (val h = hour % 12) { 0 -> 12; else -> h }
    return "$period $h12:${minute.toString().padStart(2, '0')}"
  }

  /**
   * Wraps past a full day: 1530 minutes gives hour 1, minute 30, which is labelled 오전 1:30.
   */
  fun minutesLabel(minutes: Int): String = timeLabel(minutes / 60 % 24, minutes % 60)

  fun dayAndTime(epochMillis: Long): String =
    "${dayLabel(date(epochMillis))} ${timeLabel(epochMillis)}"

  /** 같은 오전/오후면 period를 한 번만. */
  fun timeRange(startMillis: Long, endMillis: Long): String {
    val a = dateTime(startMillis)
    val b = dateTime(endMillis)
    // Dropping everything up to the first space removes the second period word, so 9:00 to 11:30
    // reads 오전 9:00 ~ 11:30.
    val merged = timeLabel(startMillis) + " ~ " + timeLabel(endMillis).substringAfter(' ')
    return if ((a.hour < 12) == (b.hour < 12)) merged else timeLabel(startMillis) + " ~ " + timeLabel(endMillis)
  }

  /** 채팅 날짜 라벨: 오늘/어제/날짜. */
  fun chatDay(epochMillis: Long, nowMillis: Long): String {
    val d = date(epochMillis)
    val today = date(nowMillis)
    return when {
      d == today -> "오늘"
      d == plusDays(today, -1) -> "어제"
      d.year != today.year -> "${d.year}년 ${dayLabel(d)}"
      else -> dayLabel(d)
    }
  }

  /** 상대 시각 라벨. */
  fun relative(epochMillis: Long, nowMillis: Long): String {
    // Future times give a negative diff and so fall into 방금.
    val diff = nowMillis - epochMillis
    val d = date(epochMillis)
    val today = date(nowMillis)
    return when {
      diff < 60_000 -> "방금"
      // Minutes are truncated, so 119,999 ms ago shows 1분 전.
      diff < 3_600_000 && d == today -> "${diff / 60_000}분 전"
      d == today -> timeLabel(epochMillis)
      d == plusDays(today, -1) -> "어제"
      d.year == today.year -> shortDate(d)
      else -> "${d.year}년 ${shortDate(d)}"
    }
  }

  /** 시간 길이: "1시간 30분", "3일". */
  fun duration(millis: Long): String {
    // Negative lengths become 0분, and leftover seconds are dropped, so 5,430,000 ms is 90 minutes
    // and reads 1시간 30분.
    val totalMinutes = (millis / 60_000).coerceAtLeast(0)
    val days = totalMinutes / (60 * 24)
    val hours = totalMinutes / 60 % 24
    val minutes = totalMinutes % 60
    return when {
      // Whole days hide minutes, so 1 day and 5 minutes reads 1일.
      days > 0 -> if (hours > 0) "${days}일 ${hours}시간" else "${days}일"
      hours > 0 -> if (minutes > 0) "${hours}시간 ${minutes}분" else "${hours}시간"
      else -> "${minutes}분"
    }
  }

  /** from부터 count일의 날짜 리스트. */
  fun days(from: LocalDate, count: Int): List<LocalDate> = (0 until count).map { plusDays(from, it) }

  /** DayOfWeek의 ISO 번호. */
  fun isoNumber(day: DayOfWeek): Int = day.isoDayNumber
}
