package com.ixlaren.drop.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    @Test
    fun durationCompactUsesTheTwoLargestUnits() {
        assertEquals("0s", formatDurationCompact(0))
        assertEquals("0s", formatDurationCompact(-5_000))
        assertEquals("1.5s", formatDurationCompact(1_500))
        assertEquals("45s", formatDurationCompact(45_000))
        assertEquals("5m", formatDurationCompact(300_000))
        assertEquals("1m 30s", formatDurationCompact(90_000))
        assertEquals("1h 5m", formatDurationCompact(3_900_000))
        assertEquals("3d 4h", formatDurationCompact((3 * 24 + 4) * 3_600_000L))
    }

    @Test
    fun countdownIsClockStyleAndStopsAtZero() {
        assertEquals("0:00", formatCountdown(0))
        assertEquals("0:00", formatCountdown(-90_000))
        assertEquals("4:05", formatCountdown(245_000))
        assertEquals("1:02:03", formatCountdown(3_723_000))
        assertEquals("2d 03:04:05", formatCountdown(((2 * 24 + 3) * 3600L + 4 * 60 + 5) * 1000))
    }

    @Test
    fun splitDurationPicksTheLargestUnitReached() {
        assertEquals(0.0 to DurationUnit.Seconds, splitDuration(0))
        assertEquals(-30.0 to DurationUnit.Seconds, splitDuration(-30_000))
        assertEquals(30.0 to DurationUnit.Seconds, splitDuration(30_000))
        assertEquals(7.0 to DurationUnit.Minutes, splitDuration(420_000))
        assertEquals(1.5 to DurationUnit.Hours, splitDuration(5_400_000))
    }

    @Test
    fun secondsAndMinutesText() {
        assertEquals("0", formatSeconds(0))
        assertEquals("0", formatSeconds(-1_000))
        assertEquals("10", formatSeconds(10_000))
        assertEquals("1.5", formatSeconds(1_500))
        assertEquals(1_500L, parseSeconds("1.5"))
        assertEquals(null, parseSeconds("-1"))
        assertEquals("0m", formatMinutesCompact(-1))
        assertEquals("2m", formatMinutesCompact(90_000))
        assertEquals("1h 5m", formatMinutesCompact(3_900_000))
    }
}
