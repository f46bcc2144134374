package com.ixlaren.drop.online.control

import com.ixlaren.drop.integrations.ShockOutcome
import com.ixlaren.drop.toys.MoverSource
import com.ixlaren.drop.toys.ShockInfo
import com.ixlaren.drop.toys.StopLock
import com.ixlaren.drop.toys.ToyCaps
import com.ixlaren.drop.toys.ToyController
import com.ixlaren.drop.toys.ToyKind
import com.ixlaren.drop.toys.ToyMover
import com.ixlaren.drop.toys.ToySnapshot

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ControlToys(
    val scope: CoroutineScope,
    val toys: ToyController,
    private val sink: ControlRepository,
    private val unixMs: () -> Long,
) {
    /** Running bursts. */
    val bursts = HashMap<Pair<String, ToyKind>, Burst>()

    // ---- shock ----

    suspend fun shock(body: JsonObject, owner: ControlOwner): Pair<Int, JsonObject> {
        // The no-toy check runs before the stop lock, so a 409 wins over a 423 when both apply.
        if (toys.shock() == null) return noToys()
        locked()?.let { return it }

        val caps = toys.capsFlow.value
        // A missing, string or fractional intensity falls back to the full caps.shock.
        val requested = body.long("intensity")?.toInt() ?: caps.shock
        // The upper bound is at least 1, so the range stays valid when caps.shock is 0. With a max
        // of 100, a request of 150 fires at 100 and a request of 0 fires at 1.
        val intensity = requested.coerceIn(1, caps.shock.coerceAtLeast(1))
        val requestedMs = body.long("duration_ms") ?: caps.shockMs
        // With shockMs 2000, a request of 5000 becomes 2000 and a request of 100 becomes
        // MIN_SHOCK_MS (300).
        val durationMs = requestedMs.coerceIn(MIN_SHOCK_MS, caps.shockMs.coerceAtLeast(MIN_SHOCK_MS))

        val mover = owner.mover()
        // Only Fired goes on to the log and the 200. A Gap returns 429 with the wait, and
        // Unavailable returns 409 even though the check above passed.
        when (val outcome = toys.fireShock(intensity, durationMs, mover)) {
            is ShockOutcome.Gap -> return 429 to buildJsonObject {
                put("error", "shock_gap")
                put("message", "wait a moment before the next shock")
                put("retry_in_ms", outcome.retryInMs)
            }
            ShockOutcome.Unavailable -> return noToys()
            ShockOutcome.Fired -> Unit
        }

        // Whole seconds print bare, anything else with one decimal.
        val seconds = if (durationMs % 1000 == 0L) {
            "${durationMs / 1000}s"
        } else {
            // Locale.US keeps the decimal point a dot whatever the device locale, so 1500 prints
            // "1.5s".
            String.format(Locale.US, "%.1fs", durationMs / 1000.0)
        }
        sink.record(
            ControlLogEntry(
                ts = unixMs(),
                kind = "shock",
                via = owner.via,
                name = owner.name,
                detail = "Shock $intensity · $seconds",
                viewerId = owner.viewerId,
            ),
            owner.controlSessionId,
        )

        // The shock's own numbers echoed back, so the page confirms what actually fired.
        val state = ok(toys.state.value).second
        // These are the clamped values that fired, not the ones the body asked for.
        return 200 to JsonObject(
            state + mapOf("intensity" to JsonPrimitive(intensity), "duration_ms" to JsonPrimitive(durationMs)),
        )
    }

    // ---- stop ----

    /** Stop everything. [fromSub] swaps the log row to the plain "You stopped toys" copy. */
    fun stop(owner: ControlOwner, fromSub: Boolean): Pair<Int, JsonObject> {
        toys.stopToys(owner.name)

        // The sub's row carries no name, viewer or control session id.
        if (fromSub) {
            sink.record(
                ControlLogEntry(
                    ts = unixMs(),
                    kind = "toys_stop",
                    via = "sub",
                    name = "",
                    detail = "You stopped toys",
                )
            )
        } else {
            sink.record(
                ControlLogEntry(
                    ts = unixMs(),
                    kind = "toys_stop",
                    via = owner.via,
                    name = owner.name,
                    detail = "Stopped toys",
                    viewerId = owner.viewerId,
                ),
                owner.controlSessionId,
            )
        }
        // Answer with every kind's level already zeroed.
        val now = toys.state.value
        // Only the reply is zeroed; the live state is left as it is.
        val zeroed = now.kinds.map { it.copy(level = 0) }
        return ok(now.copy(kinds = zeroed))
    }

    // ---- shared ----

    /** Current toy state on the wire; [ToyWire.EMPTY] while nothing is connected. */
    fun ok(snapshot: ToySnapshot): Pair<Int, JsonObject> =
        200 to buildJsonObject { put("toys", state(snapshot) ?: ToyWire.EMPTY) }

    /**
     * The page's toy block: the kinds with at least one toy, the shock's limits and any live stop.
     * `null` when no kind has a toy and no shock is connected.
     */
    fun state(
        snapshot: ToySnapshot,
        caps: ToyCaps = toys.capsFlow.value,
        shock: ShockInfo? = toys.shock(),
        stop: StopLock? = toys.stop?.takeUnless { it.untilMs <= toys.unixMs() },
    ): JsonObject? {
        // Kinds with no toy connected are left off the wire.
        val kinds = snapshot.kinds.filter { it.toys > 0 }
        if (kinds.isEmpty() && shock == null) return null
        return buildJsonObject {
            putJsonArray("kinds") { kinds.forEach { addJsonObject { kindFields(it, caps) } } }
            shock?.let {
                putJsonObject("shock") {
                    put("name", it.name)
                    put("max", caps.shock)
                    put("max_ms", caps.shockMs)
                    put("gap_ms", it.gapMs)
                    put("ready_in_ms", it.readyInMs)
                }
            }
            // This key is always written and is JSON null when no stop is live. stopped_by is
            // added only when the stop names someone.
            put("stopped_until", stop?.untilMs)
            stop?.by?.let { put("stopped_by", it) }
        }
    }

    /** A 423 with the time left while a stop is live, else null. */
    fun locked(): Pair<Int, JsonObject>? {
        // A stop counts as live only while untilMs is still ahead of the toys' clock. At exactly
        // untilMs it has ended.
        val stop = toys.stop?.takeUnless { it.untilMs <= toys.unixMs() } ?: return null
        // The time left is measured on this class's clock, not the toys' clock, and is floored at
        // 0 so it never goes negative.
        val remaining = (stop.untilMs - unixMs()).coerceAtLeast(0)
        return 423 to buildJsonObject {
            put("error", "stopped")
            put("message", "${stop.by} stopped toys")
            put("retry_in_ms", remaining)
        }
    }

    /** One log row per burst of level changes: written once the level has held for [BURST_MS]. */
    suspend fun runBurst(burst: Burst, owner: ControlOwner, kind: ToyKind, key: Pair<String, ToyKind>) {
        kotlinx.coroutines.delay(BURST_MS)
        synchronized(bursts) { if (bursts[key] === burst) bursts.remove(key) }
        sink.record(
            ControlLogEntry(unixMs(), "toys", owner.via, owner.name, "${kind.wire} ${burst.from} → ${burst.to}", owner.viewerId),
            owner.controlSessionId,
        )
    }

    /** A kind's row on the wire: its toys, level, live level, floor, cap and who moved it last. */
    private fun kotlinx.serialization.json.JsonObjectBuilder.kindFields(k: com.ixlaren.drop.toys.KindState, caps: ToyCaps) {
        put("kind", k.kind.wire)
        put("toys", k.toys)
        put("level", k.level)
        put("live", k.live)
        put("floor", k.floor)
        put("max", caps.of(k.kind))
        put("by", k.last?.name)
    }

    class Burst(owner: ControlOwner, kind: ToyKind, val from: Int, var to: Int) {
        var job: Job? = null
    }

    companion object {
        const val MIN_SHOCK_MS = 300L
        const val BURST_MS = 1_500L

        val ACTS = setOf("set", "shock", "stop")

        /** The toy-side mover for this owner, its source picked by the owner's `via`. */
        fun ControlOwner.mover(): ToyMover = ToyMover(
            id = viewerId,
            name = name,
            source = when (via) {
                "puppyclicker" -> MoverSource.PuppyClicker
                "discord" -> MoverSource.Discord
                "friend" -> MoverSource.Friend
                else -> MoverSource.Link
            },
        )

        /** A 409 for when no toy is connected. */
        fun noToys(): Pair<Int, JsonObject> =
            409 to ControlGates.err("no_toys", "no toy is connected for that")
    }
}
