/*
 * Shares one process-wide flag as Compose state, so composables that read it recompose when it
 * changes.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-wide clock style preference.
 */
object ClockStyle {
    /**
     * Defaults to true, the 24-hour format.
     */
    var is24Hour by mutableStateOf(true)
}
