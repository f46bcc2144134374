package com.ixlaren.drop.ui

import android.content.Context
import android.text.format.DateFormat
import com.ixlaren.drop.ui.components.ClockStyle

// Keeps the clock style in step with the system's 12/24-hour setting.
fun syncClockFormat(context: Context) {
    // Read on each call, so a changed system setting is picked up.
    val is24Hour = DateFormat.is24HourFormat(context)
    ClockStyle.is24Hour = is24Hour
}
