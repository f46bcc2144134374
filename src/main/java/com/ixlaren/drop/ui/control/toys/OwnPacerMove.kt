package com.ixlaren.drop.ui.control.toys

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import com.ixlaren.drop.data.SettingsRepositoryImpl
import com.ixlaren.drop.effects.countdownSeconds
import com.ixlaren.drop.toys.ToyKind
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
import kotlinx.coroutines.delay

/** Waits [wait] ms, drops [kind]'s tag, then re-sends its stored level if
 * one is still set. */
internal suspend fun restartAfterWait(wait: Long, builder: OwnPacer, kind: ToyKind) {
    delay(wait)
    builder.jobs.remove(kind)
    val move = builder.pending[kind]
    if (move != null) builder.go(kind, move)
}

/** Writes whole seconds into [state] about once a second: counting toward
 * [deadline], or, with no [deadline], the time gone since [wait]. Each
 * tick is aligned to the next whole-second crossing. Ends once the
 * deadline is reached. */
private suspend fun countdownLoop(
    state: MutableLongState, deadline: Long?, wait: Long,
) {
    while (true) {
        val now = SystemClock.elapsedRealtime()
        state.longValue = countdownSeconds(deadline, wait, now)
        val delay = if (deadline != null) {
            // Example: 2300 ms left wakes in 300 ms, and 2000 ms left waits a full 1000 ms, so
            // each delay is 1 to 1000 ms.
            val left = deadline - now
            if (left <= 0L) break // deadline reached
            // wake just past the next whole second left
            (left - 1) % 1000 + 1
        } else {
            // wake at the next whole second gone since [wait]
            val gone = now - wait
            // Example: 2300 ms gone waits 700 ms. A negative gone, with [wait] still ahead, counts
            // as 0 and waits 1000 ms.
            1000 - (if (gone >= 0) gone else 0) % 1000
        }
        delay(delay)
    }
}

/** Stores [wait] in the current profile, then in the settings. */
suspend fun saveOwnPace(model: IntegrationsViewModel, wait: Long) {
    // The profile is saved first. If that save throws, the settings keep their old wait.
    model.profiles.save(model.profiles.current().copy(ownPaceWaitMs = wait))
    (model.settings as SettingsRepositoryImpl).update { it.copy(ownPaceWaitMs = wait) }
}
