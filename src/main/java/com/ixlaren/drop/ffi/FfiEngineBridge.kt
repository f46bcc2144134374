package com.ixlaren.drop.ffi

import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.engine.MatchedText
import com.ixlaren.drop.core.engine.TextWord
import com.ixlaren.drop.core.model.ButtplugEndAction
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.ShockKind
import kotlinx.serialization.json.JsonObject
import uniffi.drop_ffi.DropEngine
import uniffi.drop_ffi.FfiAction
import uniffi.drop_ffi.FfiButtplugEndAction
import uniffi.drop_ffi.FfiScope
import uniffi.drop_ffi.FfiShockKind
import uniffi.drop_ffi.FfiTextRead
import uniffi.drop_ffi.FfiTextWord
import uniffi.drop_ffi.FfiTrackMove

/**
 * Drives [DropEngine]: turns model events into engine calls and engine actions back into model
 * actions, and keeps the host-owned record of which text is published to each effect.
 */
class FfiEngineBridge(val engine: DropEngine) : AutoCloseable {
    /** Text last published to each effect instance. */
    val textUpdates = TextSourceUpdates()

    /**
     * Closing the bridge closes the engine it was built with.
     */
    override fun close() = engine.close()

    /**
     * Feeds [events] to the engine. Consecutive moves are summed per track and sent as one batch
     * before the next non-move event and at the end.
     */
    fun onEvents(events: List<EngineEvent>, nowMs: Long): List<EngineAction> {
        val out = mutableListOf<FfiAction>()
        // Keyed by track with [dx, dy]; `mutableMapOf` keeps insertion order, so the batch lists
        // tracks in the order they first moved.
        val acc = mutableMapOf<Long, FloatArray>()
        fun flush() {
            if (acc.isEmpty()) return
            out += engine.textTracksMoved(acc.map { (t, d) -> FfiTrackMove(t.toULong(), d[0], d[1]) }, nowMs.toULong())
            acc.clear()
        }
        for (event in events) {
            if (event is EngineEvent.TextMoved) {
                // Moves are summed per track across consecutive `TextMoved` events. Example: (3,
                // 1) then (2, -4) on track 7 is sent as one move (5, -3).
                for (move in event.moves) acc.getOrPut(move.track) { FloatArray(2) }.let { dv ->
                    dv[0] += move.dx; dv[1] += move.dy
                }
                continue
            }
            // Flushing before any other event keeps engine calls in event order, so a move is
            // never applied after a later read or loss.
            flush()
            out += when (event) {
                EngineEvent.NsfwPassEnd -> engine.nsfwCycleEnd()
                is EngineEvent.TextSeen ->
                    engine.onTextSeenWithGlyphs(
                        event.text, event.region.toFfi(), event.words.toFfi(),
                        event.glyphs.map { it.toFfi() }, nowMs.toULong(),
                    )
                is EngineEvent.TextRead ->
                    engine.textTracksRead(
                        event.lines.map {
                            FfiTextRead(
                                it.track.toULong(), it.line.text, it.line.region.toFfi(), it.line.words.toFfi(),
                                it.line.glyphs.map { g -> g.toFfi() },
                            )
                        },
                        nowMs.toULong(),
                    )
                is EngineEvent.TextGone -> engine.textTracksEnded(event.tracks.map { it.toULong() }, nowMs.toULong())
                else -> engine.onEvent(event.toFfi(), nowMs.toULong())
            }
        }
        // Sends moves that trail the last non-move event.
        flush()
        // Stamp every region update with the latest move frame time and the earliest move start time.
        val tReadMax = events.filterIsInstance<EngineEvent.TextMoved>().mapNotNull { it.frameMs }.maxOrNull() ?: 0L
        // With no move timestamps these fall back to 0. Example: frames at 120 and 140 with starts
        // at 100 and 90 stamp each region update with 140 and 90.
        val tSinceMax = events.filterIsInstance<EngineEvent.TextMoved>().mapNotNull { it.sinceMs }.minOrNull() ?: 0L
        // Text was seen, read or lost this tick, so the published text is reconciled.
        val ended = events.any { it is EngineEvent.TextSeen || it is EngineEvent.TextRead || it is EngineEvent.TextGone }
        val resolved = withTextSources(out, ended)
        // When no move carried a frame time, region updates keep the 0 stamps set during
        // conversion.
        return if (tReadMax == 0L) resolved else resolved.map {
            if (it is EngineAction.UpdateEffectRegion) EngineAction.UpdateEffectRegion(it.instance, it.region, tReadMax, tSinceMax) else it
        }
    }

    /**
     * Converts engine actions to model actions. When text was found, or an effect starts or stops,
     * the engine's text sources are read: each `StartEffect` carries its source text as `matched`,
     * text that no longer draws like the published text is sent as `UpdateEffectText`, and published
     * text whose source is gone is withdrawn.
     */
    fun withTextSources(acts: List<FfiAction>, found: Boolean): List<EngineAction> {
        // System volume actions convert to null and are dropped here.
        val base = acts.mapNotNull { it.toModelWithText() }
        // Skip the registry read when no text was found and no effect starts or stops.
        val readsRegistry = found || base.any { it is EngineAction.StartEffect || it is EngineAction.StopEffect }
        if (!readsRegistry) return base

        // Keys are instance ids; if an instance appears twice, `associate` keeps the last entry.
        val sources = engine.textSources().associate { s ->
            s.instance.toLong() to MatchedText(
                s.text, s.selection.toModel(), s.words.map { TextWord(it.text, it.region.toModel()) },
                glyphs = s.glyphs.map { it.toModel() },
            )
        }
        val started = base.filterIsInstance<EngineAction.StartEffect>().mapTo(mutableSetOf()) { it.instance }
        val stopped = base.filterIsInstance<EngineAction.StopEffect>().mapTo(mutableSetOf()) { it.instance }

        val updates = mutableListOf<EngineAction>()
        val published = sources.mapValues { (inst, current) ->
            val held = textUpdates.published[inst]
            // An effect that is just starting never keeps held text: it takes the current source
            // through `matched` on its `StartEffect`.
            val pos = held?.takeIf { inst !in started && it.drawsLike(current) }
            // Text that no longer draws like the published text is published again, unless its effect is just starting.
            if (pos == null && inst !in started) updates += EngineAction.UpdateEffectText(inst, current)
            // Held text is kept while it still draws like the source, so drift is always measured
            // against what was last sent and small changes cannot add up unnoticed.
            pos ?: current
        }
        // Withdraw published text whose source is gone, unless its effect was stopped.
        for (inst in textUpdates.published.keys - sources.keys - stopped) {
            // A null text withdraws what was published for this instance.
            updates += EngineAction.UpdateEffectText(inst, null)
        }
        // The record is replaced wholesale: instances without a source drop out, including stopped
        // ones, which get no withdrawal update.
        textUpdates.published = published

        val out = base.map { a ->
            if (a is EngineAction.StartEffect) {
                // Null when the engine lists no source for this instance.
                val m = sources[a.instance]
                EngineAction.StartEffect(
                    a.instance, a.effect, a.scope, a.region, a.envelope, a.endsAtMs, a.z, a.style,
                    matchedText = m, literal = a.literal,
                )
            } else a
        }
        // Text updates always follow every converted action.
        return if (updates.isEmpty()) out else out + updates
    }

    companion object {
        private fun FfiScope.toModel() = when (this) {
            FfiScope.REGION -> Scope.Region
            FfiScope.WHOLE_SCREEN -> Scope.WholeScreen
        }

        private fun FfiShockKind.toModel() = when (this) {
            FfiShockKind.SHOCK -> ShockKind.Shock
            FfiShockKind.VIBRATE -> ShockKind.Vibrate
            FfiShockKind.SOUND -> ShockKind.Sound
            FfiShockKind.STOP -> ShockKind.Stop
        }

        private fun FfiButtplugEndAction.toModel(): ButtplugEndAction = when (this) {
            is FfiButtplugEndAction.Inverse -> ButtplugEndAction.Inverse
            is FfiButtplugEndAction.Stop -> ButtplugEndAction.Stop
            is FfiButtplugEndAction.Hold -> ButtplugEndAction.Hold
            is FfiButtplugEndAction.Custom -> ButtplugEndAction.Custom(output.toModel(), value.toModel())
        }

        private fun TextWord.toFfi() = FfiTextWord(text, region.toFfi())

        private fun List<TextWord>.toFfi() = map { it.toFfi() }

        /** Converts an engine action to its model form; system volume actions have none. */
        private fun FfiAction.toModelWithText(): EngineAction? = when (this) {
            is FfiAction.StartEffect -> EngineAction.StartEffect(
                instance.toLong(), effect, scope.toModel(), region?.toModel(),
                Envelope(envelope.attackMs.toLong(), envelope.decayMs.toLong()), endsAtMs?.toLong(), z.toLong(),
                style?.let { runCatching { DropJson.parseToJsonElement(it) as? JsonObject }.getOrNull() },
            )
            is FfiAction.UpdateEffectRegion -> EngineAction.UpdateEffectRegion(instance.toLong(), region.toModel(), 0L, 0L)
            is FfiAction.StopEffect -> EngineAction.StopEffect(instance.toLong(), decayMs.toLong())
            is FfiAction.Flash -> EngineAction.Flash(HexColor(bgHex), word, durationMs.toLong(), false)
            is FfiAction.PlayAudio -> EngineAction.PlayAudio(asset, looped, volume, play.toLong())
            is FfiAction.StopAudio -> EngineAction.StopAudio(asset)
            is FfiAction.StopAllAudio -> EngineAction.StopAllAudio
            is FfiAction.LevelChanged -> EngineAction.LevelChanged(index.toInt(), levelId)
            is FfiAction.OpenShock -> EngineAction.OpenShock(kind.toModel(), intensity.toInt(), durationMs.toLong())
            is FfiAction.Buttplug -> EngineAction.Buttplug(instance.toLong(), output.toModel(), value.toModel(), device, force)
            is FfiAction.ButtplugEnd -> EngineAction.ButtplugEnd(instance.toLong(), output.toModel(), onEnd.toModel(), device)
            is FfiAction.ChasterAddTime -> EngineAction.ChasterAddTime(seconds.toInt())
            is FfiAction.SendNotification -> EngineAction.SendNotification(text, to, push)
            is FfiAction.VarChanged -> EngineAction.VarChanged(name, text)
            is FfiAction.AdjustSystemVolume, is FfiAction.RestoreSystemVolume -> null
        }
    }
}
