package com.velnerio.core.ui.time

import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals

class SeoulTimeTest {
    private val day = LocalDate(2026, 4, 3)
    private fun at(hour: Int, minute: Int = 0, date: LocalDate = day) = SeoulTime.at(date, hour, minute)

    @Test
    fun labelsAroundMidnightAndNoonInSeoulTime() {
        assertEquals("오전 12:05", SeoulTime.timeLabel(at(0, 5)))
        assertEquals("오후 12:00", SeoulTime.timeLabel(at(12)))
        assertEquals("오후 11:59", SeoulTime.timeLabel(at(23, 59)))
        // 15:00 UTC on the 2nd is already the 3rd, midnight, in Seoul.
        assertEquals("2026-04-03", SeoulTime.dateKey(1_775_142_000_000L))
        assertEquals("4월 3일(금) 오전 9:05", SeoulTime.dayAndTime(at(9, 5)))
        assertEquals("오전 1:00", SeoulTime.minutesLabel(1500))
        assertEquals(LocalDate(2026, 3, 30), SeoulTime.weekStart(day))
    }

    @Test
    fun timeRangeNamesThePeriodOnceWithinAHalfOfTheDay() {
        assertEquals("오전 9:00 ~ 11:30", SeoulTime.timeRange(at(9), at(11, 30)))
        assertEquals("오전 11:00 ~ 오후 1:00", SeoulTime.timeRange(at(11), at(13)))
    }

    @Test
    fun relativeAndChatDayLabels() {
        val now = at(14)
        assertEquals("방금", SeoulTime.relative(now - 30_000, now))
        assertEquals("10분 전", SeoulTime.relative(now - 600_000, now))
        assertEquals("오전 11:00", SeoulTime.relative(at(11), now))
        assertEquals("어제", SeoulTime.relative(at(23, 50, LocalDate(2026, 4, 2)), at(0, 20)))
        assertEquals("4월 1일", SeoulTime.relative(at(9, date = LocalDate(2026, 4, 1)), now))
        assertEquals("2025년 4월 1일", SeoulTime.relative(at(9, date = LocalDate(2025, 4, 1)), now))
        assertEquals("오늘", SeoulTime.chatDay(at(0), now))
        assertEquals("어제", SeoulTime.chatDay(at(23, 59, LocalDate(2026, 4, 2)), now))
        assertEquals("3월 31일(화)", SeoulTime.chatDay(at(9, date = LocalDate(2026, 3, 31)), now))
        assertEquals("2025년 4월 3일(목)", SeoulTime.chatDay(at(9, date = LocalDate(2025, 4, 3)), now))
    }

    @Test
    fun durations() {
        assertEquals("1시간 30분", SeoulTime.duration(90 * 60_000L))
        assertEquals("1일 1시간", SeoulTime.duration(25 * 3_600_000L + 30 * 60_000L))
        assertEquals("3일", SeoulTime.duration(3 * 86_400_000L))
        assertEquals("2시간", SeoulTime.duration(2 * 3_600_000L))
        assertEquals("0분", SeoulTime.duration(-5_000L))
    }
}
