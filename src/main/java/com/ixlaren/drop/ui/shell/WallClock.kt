package com.ixlaren.drop.ui.shell

import android.os.SystemClock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.withFrameMillis

import kotlinx.coroutines.delay

/**
 * A wall-clock ticker: state holding `System.currentTimeMillis()`, refreshed on
 * a frame once per [periodMs].
 */
@Composable
internal fun rememberWallClock(periodMs: Long): State<Long> =
    produceState(initialValue = System.currentTimeMillis(), key1 = periodMs) {
        // Sleep to each multiple of `periodMs` measured from when this ticker
        // started, so wake-ups stay on the period boundary instead of drifting
        // by the per-iteration work.
        val periodStart = SystemClock.uptimeMillis()
        while (true) {
            // periodMs must be positive, since % 0 throws. Example: periodMs = 1000 and 2300 ms
            // elapsed gives 2300 % 1000 = 300, so it sleeps 700 ms to reach the 3000 ms mark.
            delay(periodMs - (SystemClock.uptimeMillis() - periodStart) % periodMs)
            withFrameMillis { value = System.currentTimeMillis() }
        }
    }
