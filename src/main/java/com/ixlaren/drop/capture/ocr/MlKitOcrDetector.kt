package com.ixlaren.drop.capture.ocr

import android.util.Log
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.ixlaren.drop.capture.motion.motionFrame
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.DetectionEngine
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.model.DropRect
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * [DetectionEngine] that carries text lines across frames with [OcrTracking] and recognises the lines that still
 * need reading.
 */
class MlKitOcrDetector(
    private val paddleModels: ProcessSource<PpModels> = defaultPaddleModels(),
    /** Line tracking across frames: see [OcrTracking]. */
    private val tuning: OcrTracking.Tuning = OcrTracking.Tuning(),
) : DetectionEngine {

    /** Counters behind the periodic "track:" debug summary. */
    class TrackStats {
        var frames: Int = 0
        var gone: Int = 0
        var lines: Int = 0
        var maxNanos: Long = 0
        var moves: Int = 0
        var nanos: Long = 0
        var passNanos: Long = 0
        var passes: Int = 0
        var since: Long = 0
    }

    override fun events(frames: Flow<DetectionFrame>): Flow<EngineEvent> = channelFlow {
        // Per-frame tracking trace to logcat ("TrackTrace", VERBOSE).
        val trace = Log.isLoggable("TrackTrace", Log.VERBOSE)
        // Stats are null unless debug logging is on, so timing and counting cost nothing
        // otherwise.
        val stats = if (Log.isLoggable("MlKitOcrDetector", Log.DEBUG)) TrackStats() else null
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val models = paddleModels().value
        val reader = PpReader(PpDetect(models), PpRecognize(models))
        // Conflated: only the newest frame sent back for another pass is kept, and older pending
        // ones are dropped.
        val rest = Channel<DetectionFrame>(Channel.CONFLATED)
        val tracking = OcrTracking(tuning, rest)
        // Shared eagerly so the tracking collector and the recognize loop both see every frame
        // while the upstream is collected only once.
        val shared = frames.shareIn(this, SharingStarted.Eagerly)

        launch {
            shared.collect { frame ->
                if (paused.value) return@collect
                // Only frames the source measured motion for are tracked.
                val motion = motionFrame(frame) ?: return@collect
                val start = System.nanoTime()
                // Events are sent in the same order tracking returns them.
                val events = tracking.onFrame(motion, frame.toScreenScale)
                if (stats != null) {
                    val nanos = System.nanoTime() - start
                    stats.frames++
                    stats.nanos += nanos
                    stats.maxNanos = maxOf(stats.maxNanos, nanos)
                    stats.lines = tracking.tracks.size
                    for (event in events) {
                        if (event is EngineEvent.TextMoved) {
                            // Only moves with a nonzero offset count. A line that stayed put adds
                            // nothing.
                            stats.moves += event.moves.count { it.dx != 0f || it.dy != 0f }
                        } else if (event is EngineEvent.TextGone) {
                            stats.gone += event.tracks.size
                        }
                    }
                }

                for (event in events) send(event)

                if (trace) {
                    val scale = frame.toScreenScale
                    val line = StringBuilder("lead=")
                    line.append(OcrTracking.fmt(tracking.leadX * scale))
                    line.append(',')
                    line.append(OcrTracking.fmt(tracking.leadY * scale))
                    line.append(" bars=")
                    val regionMotion = tracking.motion
                    val latest = regionMotion.latest
                    val bars = regionMotion.bars
                    // Before any motion has been measured, the bottom is traced as 0.
                    val bottom = if (latest != null) regionMotion.bottom(latest) else 0
                    line.append(OcrTracking.fmt(bars.top * scale))
                    line.append(',')
                    line.append(OcrTracking.fmt(bottom * scale))
                    line.append(" fixed=")
                    line.append(
                        tracking.tracks.indices.filter { regionMotion.fixed(it) }
                            .joinToString(",") { tracking.tracks[it].id.toString() }
                    )
                    line.append(' ')
                    val unread = regionMotion.latest?.let {
                        tracking.reads.unread(regionMotion.scroll, bars.top, regionMotion.bottom(it))
                    } ?: emptyList()
                    line.append("unread=")
                    line.append(
                        unread.joinToString(",") { band ->
                            OcrTracking.fmt(band.top * scale) + "-" + OcrTracking.fmt(band.bottom * scale)
                        }
                    )
                    line.append(' ')
                    val cache = tracking.scheduler.cache
                    for (i in cache.indices) {
                        // Cache entries are matched to tracks by position; entries without a
                        // region are skipped.
                        val region = cache[i].region ?: continue
                        line.append(tracking.tracks[i].id)
                        line.append(':')
                        line.append(OcrTracking.fmt(region.x * scale))
                        line.append(',')
                        line.append(OcrTracking.fmt(region.y * scale))
                        line.append(',')
                        line.append(OcrTracking.fmt(region.w * scale))
                        line.append(',')
                        line.append(OcrTracking.fmt(region.h * scale))
                        line.append(';')
                    }
                    Log.v("TrackTrace", "F ${frame.timestampMs} $line")
                }

                // Summary at most once a second of frame time.
                if (stats != null) {
                    val now = frame.timestampMs
                    // The first reported frame opens the one-second window.
                    if (stats.since == 0L) stats.since = now
                    val span = now - stats.since
                    // The window is measured in frame timestamps, not wall time, so slow or bursty
                    // delivery does not stretch it.
                    val report = if (span < 1000L) {
                        null
                    } else {
                        val ms = { nanos: Long -> "%.1f".format(nanos / 1_000_000.0) }
                        val text = "track: ${stats.frames} frames in $span ms, " +
                            "each ${ms(stats.nanos / maxOf(1, stats.frames))} ms (max ${ms(stats.maxNanos)}), " +
                            "${stats.lines} lines, ${stats.moves} moves, ${stats.gone} gone; " +
                            "${stats.passes} passes, each ${ms(stats.passNanos / maxOf(1, stats.passes))} ms"
                        // The window counters reset after each report. The line count is left
                        // alone because it is overwritten on every frame.
                        stats.since = now
                        stats.frames = 0
                        stats.nanos = 0
                        stats.maxNanos = 0
                        stats.moves = 0
                        stats.gone = 0
                        stats.passes = 0
                        stats.passNanos = 0
                        text
                    }
                    if (report != null) Log.d("MlKitOcrDetector", report)
                }
            }
        }

        launch {
            // The channelFlow scope is passed in so recognition results go to the same output as
            // tracking events.
            recognizeLoop(this@channelFlow, recognizer, reader, shared, rest, tracking, stats, trace)
        }
    }

    private suspend fun recognizeLoop(
        scope: ProducerScope<EngineEvent>,
        recognizer: TextRecognizer,
        reader: PpReader,
        frames: Flow<DetectionFrame>,
        rest: Channel<DetectionFrame>,
        tracking: OcrTracking,
        stats: TrackStats?,
        trace: Boolean,
    ) {
        var busy = false
        var lastRest: DetectionFrame? = null
        var probe = Log.isLoggable("OcrProbe", Log.VERBOSE)
        // Frames from the rest channel are remembered here so the pass below can tell them apart
        // by identity from fresh frames.
        merge(frames, rest.receiveAsFlow().map { lastRest = it; it })
            .conflateDirty { f ->
                // A frame sent back for another pass brings no new dirt.
                if (f === lastRest) emptyList()
                else f.dirtyRects.map { r ->
                    val k = 1f / f.toScreenScale
                    // Dirty rects arrive in screen coordinates. With toScreenScale 2, k is 0.5, so
                    // (100, 40, 200, 20) becomes (50, 20, 100, 10).
                    DropRect(r.x * k, r.y * k, r.w * k, r.h * k)
                } // screen → paddle coords
            }
            .collect { (frame, dirty) ->
                busy = true
                val start = System.nanoTime()
                // The last flag marks a repeat pass over a frame sent back through the rest
                // channel.
                val events = tracking.recognize(frame, dirty, reader, recognizer, frame === lastRest, trace, probe)
                if (stats != null) {
                    stats.passes++
                    stats.passNanos += System.nanoTime() - start
                }
                busy = false
                // A pass that finishes while paused still runs to completion, but its events are
                // dropped.
                if (!paused.value) for (event in events) scope.send(event)
            }
    }

    override fun setPaused(paused: Boolean) = this.paused.update { paused }

    private val paused = MutableStateFlow(false)
}
