package com.ixlaren.drop.ui.control.toys

import com.ixlaren.drop.toys.ToyKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Minimum gap between two sends for the same toy kind. */
private const val OWN_SEND_INTERVAL_MS = 100L

/**
 * Drives your own toys directly — but throttled per toy kind with
 * trailing-edge: slider moves are sent at most once every
 * [OWN_SEND_INTERVAL_MS]. A move arriving sooner is queued, and newer
 * moves overwrite the queued one before it goes out.
 *
 * A move flagged as idle is always sent at once (so stopping / starting
 * isn't delayed).
 */
internal class OwnPacer(
    private val scope: CoroutineScope,
    private val send: (ToyKind, Int) -> Unit,
    private val clock: () -> Long,
    /** The gap to keep, read at each move (the stored own pace). */
    private val pace: () -> Long = { OWN_SEND_INTERVAL_MS },
) {

    private val lastSent = HashMap<ToyKind, Long>()
    internal val pending = HashMap<ToyKind, Int>()
    internal val jobs = HashMap<ToyKind, Job>()

    fun move(kind: ToyKind, level: Int, idle: Boolean) {
        if (idle) {
            pending.remove(kind)
            jobs.remove(kind)?.cancel()
            return go(kind, level)
        }
        // Half of Long.MIN_VALUE keeps last + 100 from overflowing, so a kind's first move always
        // gives wait <= 0 and sends at once.
        val last = lastSent[kind] ?: (Long.MIN_VALUE / 2)
        val wait = (last + pace()) - clock()
        if (wait <= 0) return go(kind, level)
        pending[kind] = level // supersede any queued frame
        // One timer per kind; it reads pending when it fires, so only the newest queued level is
        // sent.
        if (jobs[kind]?.isActive == true) return
        jobs[kind] = scope.launch { restartAfterWait(wait, this@OwnPacer, kind) }
    }

    internal fun go(kind: ToyKind, level: Int) {
        // The gap for the next move is measured from this stamp.
        lastSent[kind] = clock()
        send(kind, level)
    }
}
