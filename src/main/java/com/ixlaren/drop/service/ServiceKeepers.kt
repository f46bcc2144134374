package com.ixlaren.drop.service

import android.content.Context
import android.os.SystemClock
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ForegroundTracker
import com.ixlaren.drop.update.UpdateChecker
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

// --- foreground condition -------------------------------------------------

/**
 * Whether to start the toys service: the app is in front, the service is
 * wanted, and it isn't running yet.
 */
internal fun shouldStart(
    appVisible: Boolean,
    wanted: Boolean,
    running: Boolean,
): Boolean =
    appVisible && wanted && !running

internal fun shouldStop(
    appVisible: Boolean,
    wanted: Boolean,
    running: Boolean,
): Boolean =
    (appVisible && !wanted) || running

/** Starts [ToyService] while the app is in front and the service is wanted but
 *  not running. Stopping is the service's own job: it observes `serviceWanted`
 *  and stops itself once that drops. */
internal suspend fun keepServiceRunning(app: Context) {
    val toys = AppGraph.toys
    // distinctUntilChanged passes only transitions to the starter. A refused start is not retried
    // until one of the three inputs changes.
    combine(
        ForegroundTracker.appVisible,
        toys.serviceWanted,
        toys.serviceRunning,
    ) { visible, wanted, running ->
        shouldStart(visible, wanted, running)
    }.distinctUntilChanged().collect(ForegroundStarter(app))
}

// --- update checks --------------------------------------------------------

/** Checks for an update on launch, then again an hour after the last fetch
 *  while none is available, or just after the next midnight once one is. */
internal suspend fun keepUpdateChecks(app: Context) {
    // This first check runs before any wait is computed.
    UpdateChecker.refresh(app)
    while (true) {
        // Read after every refresh, so the next wait follows the latest result.
        val pending = UpdateChecker.available.value != null
        val wait = if (pending) {
            // A minute past the next midnight.
            val zone = ZoneId.systemDefault()
            // atStartOfDay(zone) gives the first valid instant of tomorrow, even on a day whose
            // midnight is skipped by a clock change.
            val top = LocalDate.now(zone).plusDays(1L).atStartOfDay(zone)
            // At 23:30 the wait is 30 min plus 60 s, which is 1,860,000 ms.
            Duration.between(LocalDateTime.now(zone).atZone(zone), top).toMillis() + 60_000L
        } else {
            val fetched = UpdateChecker.fetchedAt
            val elapsed = SystemClock.elapsedRealtime()
            // An hour after the last fetch, on the same monotonic clock as
            // fetchedAt; right away when nothing was fetched yet.
            if (fetched != null) {
                // With fetched = 1,000,000 and elapsed = 2,800,000, due is 4,600,000 and the wait
                // is 1,800,000 ms. An overdue check waits 0.
                val due = fetched + Duration.ofHours(1).toMillis()
                (due - elapsed).coerceAtLeast(0L)
            } else {
                0L
            }
        }
        // delay is cancellable, so cancelling the caller's scope ends this loop.
        delay(wait)
        UpdateChecker.refresh(app)
    }
}
