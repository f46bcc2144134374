package com.ixlaren.drop.online.control

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.coroutineContext

/** Turns control-socket events into viewer state and paces the control_state
 *  heartbeat. Events are drained one at a time from [inbox]. */
class ControlFeed(
    private val scope: CoroutineScope,
    private val viewers: ControlRepository,
    private val snapshot: suspend (String) -> String,
    private val refreshMirror: () -> Unit,
    private val nowMs: () -> Long,
    private val watchers: (Int) -> Unit,
) {
    /** What can change the feed: the transport coming up (replacing the send closure,
     *  which drops the pacer's dedupe) or dying (the closure is gone), and a frame
     *  from the dashboard socket. */
    sealed interface Event {
        class Up(val send: (String) -> Unit) : Event
        data object Down : Event
        class Viewers(val msg: JsonObject) : Event
    }

    /** Last snapshot sent and when it went out, used to skip repeats. */
    private class Pacer {
        var lastFrame: String? = null
        var lastSentMs: Long? = null
    }

    val inbox = Channel<Event>(Channel.UNLIMITED)
    private val lock = Mutex()
    private val pacer = Pacer()

    // [send], [watchId] and [ticker] are guarded by [lock].
    private var send: ((String) -> Unit)? = null
    private var watchId: String? = null
    private var ticker: Job? = null
    private var mirrorRefresh: Job? = null

    init {
        scope.launch {
            // Events are applied strictly in arrival order. A suspending apply holds back the next
            // event.
            for (event in inbox) apply(event)
        }
    }

    // Measured with [nowMs]; starts far in the past so the first refresh is not delayed.
    private var lastMirrorRefreshMs = Long.MIN_VALUE / 2

    private suspend fun apply(event: Event) {
        when (event) {
            is Event.Up -> {
                lock.withLock {
                    send = event.send
                    // The watch id is cleared here too, so after a reconnect nothing is sent until
                    // a viewers frame brings a watch id again.
                    resetLocked()
                }
            }
            is Event.Down -> {
                lock.withLock {
                    send = null
                    resetLocked()
                }
                watchers(0)
                viewers.frameSeen = false
                viewers._viewers.update { it.copy(pausedUntil = null) }
            }
            is Event.Viewers -> {
                val msg = event.msg
                val list = ControlViewer.parseList(msg["viewers"])
                val frameWatchId = string("watch_id", msg)?.takeIf { it.isNotEmpty() }
                // A missing count falls back to the list size, and a negative count becomes 0.
                val count = long("count", msg)?.toInt()?.coerceAtLeast(0) ?: list.size
                // A paused_until of zero or less means not paused.
                val pausedUntil = long("paused_until", msg)?.takeIf { it > 0L }
                val toyWatchers = long("toy_watchers", msg)?.toInt()?.coerceAtLeast(0) ?: 0
                val frame = ViewersFrame(frameWatchId, count, list, pausedUntil, toyWatchers)
                viewers.frameSeen = true

                // Log who attached and who detached since the previous frame.
                val seenAtMs = System.currentTimeMillis()
                val prev = viewers.lastViewers
                val prevIds = prev.map { it.controlSessionId }.toSet()
                val nowIds = frame.viewers.map { it.controlSessionId }.toSet()
                frame.viewers
                    .filter { it.controlSessionId !in prevIds }
                    .forEach { viewer ->
                        viewers.log.push(
                            ControlLogEntry(
                                ts = seenAtMs,
                                kind = "attach",
                                via = viewer.via,
                                name = viewer.name,
                                viewerId = viewer.viewerId,
                            ),
                        )
                    }
                prev
                    .filter { it.controlSessionId !in nowIds }
                    .forEach { viewer ->
                        viewers.log.push(
                            ControlLogEntry(
                                ts = seenAtMs,
                                kind = "detach",
                                via = viewer.via,
                                name = viewer.name,
                                viewerId = viewer.viewerId,
                            ),
                        )
                    }

                viewers.lastViewers = frame.viewers
                synchronized(viewers.notices) {
                    // Notice ids of viewers no longer present are dropped.
                    viewers.notices.seenIds.retainAll(nowIds)
                }
                viewers._viewers.value = ControlViewers(frame.viewers, frame.pausedUntil)
                viewers._settings.update { it?.copy(pausedUntil = frame.pausedUntil) }
                watchers(frame.count + frame.toyWatchers)

                lock.withLock {
                    val id = frame.watchId
                    if ((frame.count > 0 || frame.toyWatchers > 0) && id != null) {
                        // A new watch id clears the pacer, so the next tick sends its snapshot
                        // without waiting for a change.
                        if (id != watchId) {
                            watchId = id
                            pacer.lastFrame = null
                            pacer.lastSentMs = null
                        }
                        // Only one ticker runs at a time. It is started only when none is active.
                        if (ticker?.isActive != true) {
                            ticker = scope.launch { tickLoop() }
                        }
                    } else {
                        // With no watchers or no watch id, the ticker stops and the pacer forgets
                        // its last frame.
                        resetLocked()
                    }
                }
                // At most one pending mirror refresh at a time.
                if (mirrorRefresh?.isActive != true) {
                    // With the initial value of Long.MIN_VALUE / 2, this difference stays far
                    // above 2000 without overflowing, so the first refresh is not delayed.
                    val sinceMs = nowMs() - lastMirrorRefreshMs
                    mirrorRefresh = scope.launch {
                        // A negative or zero delay returns at once, so a refresh runs immediately
                        // when the last one is at least 2000 ms old. If it ran 500 ms ago, this
                        // waits 1500 ms.
                        delay(DEBOUNCE_REFRESH_MS - sinceMs)
                        refreshMirror()
                        lastMirrorRefreshMs = nowMs()
                    }
                }
            }
        }
    }

    /** A failing tick is logged and must not end the loop. */
    private suspend fun tickLoop() {
        while (coroutineContext.isActive) {
            try {
                tick()
            } catch (t: Throwable) {
                Log.w(TAG, "control_state tick failed", t)
            }
            delay(TICK_MS)
        }
    }

    private fun resetLocked() {
        watchId = null
        ticker?.cancel()
        ticker = null
        pacer.lastFrame = null
        pacer.lastSentMs = null
    }

    private suspend fun tick(): Unit = lock.withLock {
        val id = watchId ?: return
        // Without a send closure the pacer is left untouched, so nothing counts as sent.
        val currentSend = send ?: return
        val now = nowMs()
        val lastSentMs = pacer.lastSentMs
        // true: send in any case; false: send only a changed snapshot.
        val force = if (lastSentMs == null) {
            true
        } else {
            val sinceMs = now - lastSentMs
            // Ticks come every 250 ms. With a send at 0, the tick at 250 is skipped, the tick at
            // 500 sends only a changed snapshot, and the tick at 30000 resends even an unchanged
            // one.
            when {
                sinceMs >= HEARTBEAT_MS -> true
                sinceMs >= MIN_SEND_GAP_MS -> false
                else -> return
            }
        }
        val state = snapshot(id)
        if (force || state != pacer.lastFrame) {
            pacer.lastFrame = state
            pacer.lastSentMs = now
            currentSend(state)
        }
    }

    private companion object {
        /** Pause between two heartbeat ticks. */
        const val TICK_MS = 250L

        /** An unchanged snapshot is sent again once this much time has passed. */
        const val HEARTBEAT_MS = 30_000L

        /** Sends closer together than this are skipped. */
        const val MIN_SEND_GAP_MS = 500L

        /** Least time between two mirror refreshes. */
        const val DEBOUNCE_REFRESH_MS = 2_000L

        const val TAG: String = "ControlFeed"
    }
}
