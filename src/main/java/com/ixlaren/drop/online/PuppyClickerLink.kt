package com.ixlaren.drop.online

import android.util.Log
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.service.EngineGateway
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.data.SessionRepositoryImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Link with puppyclicker: availability beats out, clicks in (fired on the local engine).
 */
class PuppyClickerLink(
    val scope: CoroutineScope,
    private val state: suspend () -> OnlineStore.OnlineState,
    private val profiles: ProfileRepositoryImpl,
    private val sessions: SessionRepositoryImpl,
    private val remoteOnline: () -> Boolean,
    private val sendAvailability: (String) -> Unit,
    private val suppressKeyStream: (Boolean) -> Unit,
    val refreshLink: () -> Unit,
) {
    val engineRunning: () -> Boolean = { EngineGateway.runtime?.stopped == false }
    // Active profile's list-rules body for the availability beat; null falls back to its
    // remote-firable manual effects.
    @Volatile var catalog: (suspend () -> JsonObject?)? = null
    // A click is the engine's PuppyClick event: it fires the rules waiting for one.
    val fire: () -> Unit = { EngineGateway.runtime?.let { scope.launch { it.submit(EngineEvent.PuppyClick) } } }
    @Volatile var refreshOnClick: Boolean = false
    // Connected toy count; rides the availability beat when > 0.
    @Volatile var toys: (() -> Int)? = null
    private val nowMs = { System.currentTimeMillis() }
    private val edge = BeatEdge()

    // Click-id idempotency — insertion-ordered, bounded FIFO
    private val seen = LinkedHashSet<String>()
    private val seenCap = 64

    /** False if this click id was already seen. */
    fun acceptClickId(id: String): Boolean {
        synchronized(seen) {
            if (!seen.add(id)) return false
            // The oldest id is evicted past 64, so an id repeated after 64 newer ones is accepted
            // again.
            if (seen.size > seenCap) seen.remove(seen.iterator().next())
            return true
        }
    }

    /** The socket opened: beat now, so the new socket learns the availability. */
    fun socketUp() {
        wake.trySend(Unit)
    }

    /** Runs the availability beat for as long as [scope] lives, starting with one beat. */
    suspend fun observe() {
        start()
        wake.send(Unit)
    }

    // -------- 1. Availability beat --------
    // One beat per wake signal, then one per second while remote is online.
    val wake = Channel<Unit>(Channel.CONFLATED)

    fun start() {
        scope.launch {
            while (true) {
                wake.receive()
                do {
                    // Online is sampled before the beat and alone decides whether to keep beating.
                    // When offline, one beat runs and the loop waits for the next wake, which is
                    // conflated.
                    val online = remoteOnline()
                    // A failing beat is logged, and the loop carries on.
                    runCatching { beat() }
                        .onFailure { Log.w("PuppyClickerLink", "availability beat failed", it) }
                    if (online) delay(1000L)
                } while (online)
            }
        }
    }

    /** One beat: emit iff changed & due (`BeatEdge`). */
    internal suspend fun beat() {
        val online = remoteOnline() && state().puppyclickerLinked
        // This runs on every beat, even when the edge holds the frame back.
        suppressKeyStream(online)
        val active = profiles.current()
        // catalog: the active profile's list-rules body, else its remote-firable manual effects
        val listRules = catalog?.invoke()
            ?: RemoteResponder.listRulesBody(active.manualEffects.filter { RemoteResponder.remoteFirable(it) })
        // powered: engine running and session enabled
        val powered = engineRunning() && sessions.current().enabled
        // wants_clicks: true only while a rule would actually consume a click (enabled
        // Puppyclicker trigger or stop_when).
        val levelRules = active.levels.flatMap { it.rules }
        val wantsClicks = levelRules.any { it.enabled && it.trigger is Trigger.Puppyclicker } ||
            (levelRules + active.manualEffects).any { it.enabled && it.stopWhen?.what is Trigger.Puppyclicker }
        // catalog_rev: revision of what we sent. FNV-1a 64 → 8 hex chars.
        val catalogRev = run {
            // The 64-bit hash is folded to 32 bits by xoring its high and low halves, then printed
            // as 8 hex chars.
            var h = -0x340d631b7bdddcdbL
            for (byte in listRules.toString().toByteArray()) {
                // Masking with 0xFF keeps negative bytes from sign-extending into the high bits
                // before the xor.
                h = (h xor (byte.toLong() and 0xFF)) * 0x100000001b3L
            }
            "%08x".format((h ushr 32).toInt() xor h.toInt())
        }
        // toy count: only put on the wire when > 0
        val toyCount = toys?.invoke() ?: 0
        val frame = buildJsonObject {
            put("type", "availability")
            put("powered", powered)
            put("wants_clicks", wantsClicks)
            put("catalog_rev", catalogRev)
            // Leaving out toys at zero means a toy count crossing zero changes the frame, and so
            // counts as a change.
            if (toyCount > 0) put("toys", toyCount)
        }.toString()
        edge.offer(frame, nowMs())?.let { sendAvailability(it) }
    }

    // -------- 2. Inbound click → local fire --------
    fun click(id: String, from: String, at: Long) {
        // The stream may carry the same click: whichever path takes its id first fires it.
        if (id.isNotEmpty() && !acceptClickId(id)) return
        scope.launch {
            if (!engineRunning()) {
                Log.i("PuppyClickerLink", "click $id from $from dropped (session off)")
                return@launch
            }
            val session = sessions.current()
            if (!session.enabled) {
                Log.i("PuppyClickerLink", "click $id from $from dropped (session off)")
                return@launch
            }
            fire()
            Log.i("PuppyClickerLink", "click $id from $from at $at fired")
        }
    }

    // Passes a frame only when it differs from the last one sent and 2s have passed since then.
    private class BeatEdge {
        private var lastFrame: String? = null
        private var lastAt: Long? = null

        fun offer(frame: String, now: Long): String? {
            if (frame == lastFrame) return null
            val last = lastAt
            // A changed frame inside the 2s window is dropped without being stored, so a later
            // beat re-offers it. Only the per-second loop while online guarantees it goes out;
            // offline, it waits for the next wake.
            if (last != null && now - last < 2000L) return null
            lastFrame = frame
            lastAt = now
            return frame
        }
    }
}
