package com.ixlaren.drop.ui.control

import com.ixlaren.drop.online.control.ControlLogEntry
import com.ixlaren.drop.online.control.ControlViewer
import com.ixlaren.drop.ui.components.ClockStyle
import com.ixlaren.drop.ui.components.StatusTone
import java.text.DateFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Small display helpers for the control screens: clock times, the
 * connections line, log days and the words shown for access levels and
 * log sources.
 */
object ControlFormat {

    /**
     * The access levels, in display order, as the raw strings the server
     * uses.
     */
    val LEVELS = listOf("nothing", "triggers", "full")

    /** Human labels for [LEVELS], index-aligned. */
    val LEVEL_LABELS = listOf("Off", "Manual triggers", "Full control")

    /** A status label with its tone and an optional reason. */
    data class Availability(val label: String, val tone: StatusTone, val reason: String?)

    // ── Timer ────────────────────────────────────────────────────────────

    /**
     * A clock time for display — `21:14` when [is24Hour] is set, otherwise
     * `9:14 PM` with the locale's AM/PM marker.
     */
    fun hm(time: ZonedDateTime, is24Hour: Boolean): String =
        if (is24Hour) {
            // Locale.US keeps ASCII digits whatever the device locale, so 9:05 always reads
            // "09:05".
            String.format(Locale.US, "%02d:%02d", time.hour, time.minute)
        } else {
            // Index 0 of amPmStrings is the AM marker and 1 is PM. The markers come from the
            // default locale while the digits stay US.
            val amPm = DateFormatSymbols.getInstance().amPmStrings[if (time.hour < 12) 0 else 1]
            // Hours 0 and 12 both show as 12, so 00:30 is "12:30 AM" and 13:05 is "1:05 PM".
            val hour12 = if (time.hour % 12 != 0) time.hour % 12 else 12
            String.format(Locale.US, "%d:%02d %s", hour12, time.minute, amPm)
        }

    /**
     * The wall-clock time of [epochSeconds], relative to the day of
     * [nowEpochMillis]: the same day reads as just the time, the next day
     * as `tomorrow HH:MM`, and anything else with the weekday in front.
     */
    fun clock(
        epochSeconds: Long,
        nowEpochMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        is24Hour: Boolean = ClockStyle.is24Hour,
    ): String {
        // The target time is in epoch seconds, while "now" is in epoch milliseconds.
        val time = Instant.ofEpochSecond(epochSeconds).atZone(zone)
        // Days are compared as local dates in [zone], not as 24-hour gaps. With now at 23:50 and a
        // target of 00:10 the next day, the result is "tomorrow 00:10".
        val today = Instant.ofEpochMilli(nowEpochMillis).atZone(zone).toLocalDate()
        val clock = hm(time, is24Hour)
        val date = time.toLocalDate()
        return when {
            date == today -> clock
            // Past days and days after tomorrow both get only a weekday, so a time eight days
            // ahead shows the same weekday as one a day ahead.
            date == today.plusDays(1) -> "tomorrow $clock"
            else -> "${time.format(WEEKDAY)} $clock"
        }
    }

    val WEEKDAY = DateTimeFormatter.ofPattern("EEE", Locale.US)

    // ── Connections ──────────────────────────────────────────────────────

    /**
     * The connections line for the viewer count. A single viewer is named
     * rather than counted, falling back to "Someone" when the name is empty.
     */
    fun connections(viewers: List<ControlViewer>): String = when (viewers.size) {
        // An empty list reads as nobody connected.
        0 -> "Nobody connected"
        // Only an empty name falls back to "Someone"; a name of only spaces is shown as it is.
        1 -> "${viewers[0].name.ifEmpty { "Someone" }} connected"
        else -> "${viewers.size} connected"
    }

    // ── Log ──────────────────────────────────────────────────────────────

    /** The word shown for a log entry's [via] key; unknown keys show as-is. */
    fun viaWord(via: String): String = when (via) {
        "friend" -> "friend"
        "api" -> "API"
        "dom" -> "friend"
        "sub" -> "you"
        "link" -> "link"
        "creator" -> "Creator Sync"
        "discord" -> "Discord"
        "puppyclicker" -> "PuppyClicker"
        else -> via
    }

    /** Whether a log entry is the user's own: a pause, kick or block, or anything via "sub". */
    fun logMine(entry: ControlLogEntry): Boolean =
        entry.kind in setOf("pause", "kick", "block") || entry.via == "sub"

    /** The day heading for a log entry: "today", "yesterday", or a short date. */
    fun logDay(epochMillis: Long, nowEpochMillis: Long, zone: ZoneId): String {
        // Unlike [clock], both times here are in epoch milliseconds.
        val day = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(nowEpochMillis).atZone(zone).toLocalDate()
        return when (day) {
            today -> "today"
            // Future days fall through to the short date, as in "Tue 4 Mar".
            today.minusDays(1) -> "yesterday"
            else -> day.format(DAY)
        }
    }

    /**
     * Locale.US keeps the English day and month names, as in "Mon 3 Mar".
     */
    val DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)

    /** Whether [level] grants actual control. */
    fun granted(level: String): Boolean = level == "triggers" || level == "full"
}
