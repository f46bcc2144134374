/*
 * Runs only when both animate and config.animated are true, writing config.visible at the time
 * elapsed since start into live and then sleeping until the next phase boundary derived from
 * config.phase. The loop ends when config.animated reads false, or otherwise when its coroutine is
 * cancelled at the delay.
 */
package com.ixlaren.drop.effects

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.ReplacementConfig
import kotlinx.coroutines.delay

/** Publishes the config's visibility to [live] and sleeps until its next phase change. */
suspend fun runVisibilityLoop(
    animate: Boolean,
    config: ReplacementConfig,
    live: MutableState<Boolean>,
    instance: Long
) {
    if (!animate || !config.animated) return
    val startedAt = SystemClock.elapsedRealtime()
    while (true) {
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        live.value = config.visible(elapsed, instance)
        val next = (if (!config.animated) {
            null
        } else {
            val period = config.phase(elapsed, instance)
            val visible = period.first
            val hidden = period.second
            val cycle = config.minIntervalMs + config.maxIntervalMs
            // Example: with visibleMs 500 and a phase pair of (700, 1000), the first case fails,
            // the second picks 1000, and the loop wakes 300 ms later.
            when {
                elapsed >= cycle && visible < config.visibleMs -> config.visibleMs
                visible < hidden -> hidden
                visible < config.visibleMs + hidden -> config.visibleMs + hidden
                else -> cycle
            }.let { offset ->
                val delta = offset - visible
                // The addition saturates at Long.MAX_VALUE instead of overflowing.
                if (Long.MAX_VALUE - elapsed < delta) {
                    Long.MAX_VALUE
                } else {
                    elapsed + delta
                }
            }
        }) ?: break
        // The sleep is at least 1 ms, so a zero or negative gap cannot spin the loop.
        delay((next - elapsed).coerceAtLeast(1L))
    }
}
