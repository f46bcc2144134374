/*
 * Turns captured frames into text events in two ways. The first `events` shares one frame stream
 * between a tracking collector and a recognition loop. The tracking collector carries lines
 * forward by measured motion and sends `OcrTracking` events. The recognition loop merges fresh
 * frames with frames sent back by rescan requests, then reads the regions that changed. The
 * `hitEvents` stream instead runs one scan loop per model profile; the loops share a generation
 * counter, so a loop that falls behind clears its scanner state. Both paths read text through
 * `recognizeBands`, `recognizeRows` and the suspending `recognize` bridge.
 */
package com.ixlaren.drop.capture.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Trace
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.ixlaren.drop.core.capture.CapturedFrame
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.capture.DetectionSource
import com.ixlaren.drop.core.capture.HitEvent
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.model.DropRect
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import com.ixlaren.drop.capture.motion.motionFrame

/**
 * [DetectionSource] that carries text lines across frames with [OcrTracking] and recognises the lines that still
 * need reading.
 */
class MlKitOcrDetector(
    settings: SettingsRepository.Settings,
    val paused: StateFlow<Boolean>,
    val models: OcrModelStore,
    val dictionary: () -> List<Char>,
) : DetectionSource {

    /** Counters behind the periodic "track:" debug summary. */
    class TrackStats {
        /**
         * Frames tracked in the current summary window; this and the other counters reset after
         * each report, except `lines`, which is overwritten every frame.
         */
        var frames: Int = 0
        var gone: Int = 0
        var lines: Int = 0
        /**
         * Slowest single `onFrame` call in the window, in nanoseconds.
         */
        var maxNanos: Long = 0
        var moves: Int = 0
        var nanos: Long = 0
        /**
         * `passes` and `passNanos` are not updated in this collector; the stats object is handed
         * to the recognition loop's collector.
         */
        var passNanos: Long = 0
        var passes: Int = 0
        /**
         * Frame timestamp in ms where the current window began; 0 means no window has started yet.
         */
        var since: Long = 0
    }

    /**
     * The `shareIn` with `Eagerly` collects upstream once and feeds both the tracking collector
     * and `recognizeLoop`, so each frame is captured once and seen by both.
     */
    override fun events(frames: Flow<DetectionFrame>): Flow<EngineEvent> = channelFlow {
        // Per-frame tracking trace to logcat ("TrackTrace", VERBOSE).
        val trace = Log.isLoggable("TrackTrace", Log.VERBOSE)
        // Stats are kept only while DEBUG logging is on for this tag; a null here skips all
        // counting and the summary below.
        val stats = if (Log.isLoggable("MlKitOcrDetector", Log.DEBUG)) TrackStats() else null
        // Off a device ML Kit can't start: its stand-in fails every pass.
        val recognizer = runCatching { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
            .getOrElse { NoDeviceTextRecognizer }
        val reader = PpReader(models, dictionary)
        // Conflated, so frames sent back for another pass keep only the newest one and never queue
        // up.
        val rest = Channel<DetectionFrame>(Channel.CONFLATED)
        val tracking = OcrTracking(minIntervalMs)
        // The liveness timer asks for a rescan of the last frame through here.
        val rescan = Channel<Unit>(Channel.CONFLATED)
        // The timer coroutine gets the tracker, this detector, the rescan channel and the producer
        // scope; it runs until the channel flow is cancelled.
        launch { runEventTimer(tracking, this@MlKitOcrDetector, rescan, this@channelFlow) }
        val shared = frames.shareIn(this, SharingStarted.Eagerly)

        launch {
            shared.collect { frame ->
                if (paused.value) return@collect
                // Only frames the source measured motion for are tracked.
                val motion = frame.motionFrame() ?: return@collect
                // Timing covers only `tracking.onFrame`, not the sends or the trace line that
                // follow.
                val start = System.nanoTime()
                val events = tracking.onFrame(motion, frame.toScreenScale)
                if (stats != null) {
                    val nanos = System.nanoTime() - start
                    stats.frames++
                    stats.nanos += nanos
                    stats.maxNanos = maxOf(stats.maxNanos, nanos)
                    stats.lines = tracking.tracks.size
                    for (event in events) {
                        if (event is EngineEvent.TextMoved) {
                            // Only moves with a nonzero offset count; a move event whose dx and dy
                            // are both 0 adds nothing.
                            stats.moves += event.moves.count { it.dx != 0f || it.dy != 0f }
                        } else if (event is EngineEvent.TextGone) {
                            stats.gone += event.tracks.size
                        }
                    }
                }

                // Events are sent before tracing, so logging never delays delivery. `send`
                // suspends while the downstream collector is busy.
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
                    // With no latest motion sample, the bottom edge is logged as 0.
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
                    // Unread bands are printed as half-open row ranges in screen pixels, with one
                    // added to each band's last row.
                    val unread = regionMotion.latest?.let {
                        tracking.reads.unread(regionMotion.scroll, bars.top, regionMotion.bottom(it))
                    } ?: emptyList()
                    line.append("unread=")
                    line.append(
                        unread.joinToString(",") { band ->
                            OcrTracking.fmt(band.first * scale) + "-" + OcrTracking.fmt((band.last + 1) * scale)
                        }
                    )
                    line.append(' ')
                    // Cache entries are matched to tracks by index, so the cache is read as lining
                    // up with `tracking.tracks`; entries without a region are skipped.
                    val cache = tracking.scheduler.cache
                    for (i in cache.indices) {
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
                    if (stats.since == 0L) stats.since = now
                    val span = now - stats.since
                    // Worked example: with `since` at 10 000 and a frame at 11 020, span is 1020,
                    // so a report is made. If 45 frames took 90 000 000 ns in total, each shows as
                    // 2.0 ms.
                    val report = if (span < 1000L) {
                        null
                    } else {
                        // Integer division by `maxOf(1, count)` keeps an empty window from
                        // dividing by zero.
                        val ms = { nanos: Long -> "%.1f".format(nanos / 1_000_000.0) }
                        val text = "track: ${stats.frames} frames in $span ms, " +
                            "each ${ms(stats.nanos / maxOf(1, stats.frames))} ms (max ${ms(stats.maxNanos)}), " +
                            "${stats.lines} lines, ${stats.moves} moves, ${stats.gone} gone; " +
                            "${stats.passes} passes, each ${ms(stats.passNanos / maxOf(1, stats.passes))} ms"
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
            recognizeLoop(this@channelFlow, recognizer, reader, shared, rest, rescan, tracking, stats, trace)
        }
        // Closes the recognizer only when the flow's collector goes away.
        awaitClose { recognizer.close() }
    }

    /**
     * Recognition side of `events`. New frames and frames sent back through `rest` are merged,
     * their dirty areas are conflated, and each pass is handed to `RecognizeLoopCollector`.
     */
    private suspend fun recognizeLoop(
        scope: ProducerScope<EngineEvent>,
        recognizer: TextRecognizer,
        reader: PpReader,
        frames: Flow<DetectionFrame>,
        rest: Channel<DetectionFrame>,
        rescan: Channel<Unit>,
        tracking: OcrTracking,
        stats: TrackStats?,
        trace: Boolean,
    ) {
        // Remembers the frame that most recently came through `rest`, so the identity check below
        // can tell a sent-back frame from a new one.
        var lastRest: DetectionFrame? = null
        // Boxed so the collector can read the flag through a shared reference.
        val probe = Ref.BooleanRef().apply { element = Log.isLoggable("OcrProbe", Log.VERBOSE) }
        // Shared with the collector, which the rescan loop below reads to resend the last frame;
        // while it is null, a rescan request does nothing.
        val last = Ref.ObjectRef<DetectionFrame?>()
        // A rescan sends the last frame back for another pass.
        scope.launch { for (request in rescan) last.element?.let { rest.send(it) } }
        // The `map` runs when a frame leaves `rest`, so `lastRest` is set before the
        // `conflateDirty` lambda sees that same frame.
        merge(frames, rest.receiveAsFlow().map { lastRest = it; it })
            .conflateDirty { f ->
                // A frame sent back for another pass brings no new dirt.
                if (f === lastRest) emptyList()
                else f.dirtyRects.map { r ->
                    val k = 1f / f.toScreenScale
                    // Dividing by `toScreenScale` turns screen rects back into frame pixels.
                    // Example: with scale 2, a screen rect at x 100 and width 40 becomes x 50 and
                    // width 20.
                    DropRect(r.x * k, r.y * k, r.w * k, r.h * k)
                } // screen → paddle coords
            }
            // Each pass: plan, read, and send the tracking events.
            .collect(RecognizeLoopCollector(last, this, Ref.BooleanRef(), tracking, reader, recognizer, trace, probe, scope, stats))
    }


    /**
     * Scan rate turned into a minimum gap, capped at 120 Hz. Example: 30 Hz gives 1000 / 30 = 33
     * ms, 200 Hz is capped to 1000 / 120 = 8 ms, and 0 or less gives 0.
     */
    val minIntervalMs: Long =
        if (settings.ocrScanHz <= 0) 0L else 1000L / settings.ocrScanHz.coerceAtMost(120)

    /**
     * Any other setting value gives 0, which `scanLoop` treats as no downscaling.
     */
    val scanLongEdgePx: Int = when (settings.ocrResolution) {
        "1440p" -> 1440
        "1080p" -> 1080
        "720p" -> 720
        else -> 0
    }

    override val frameIntervalMs: Long
        get() = minIntervalMs

    /**
     * Both `events` overloads take a `Flow` and return a `Flow`, so they erase to the same JVM
     * signature. The `JvmName` keeps them apart.
     */
    @JvmName("hitEvents")
    fun events(frames: Flow<CapturedFrame>): Flow<HitEvent> = channelFlow {
        // One counter shared by every profile's loop, so a scan finished by one loop can mark the
        // other loops' scanner state as stale.
        val commonGeneration = AtomicLong(0)
        for (profile in models.profiles) {
            launch {
                scanLoop(profile, frames, paused, commonGeneration) { send(it) }
            }
        }
    }.flowOn(Dispatchers.Default)

    /** A single band is scanned directly; several bands are stacked into one composite
     *  bitmap, scanned in one pass, and each line is moved back to its band's rows. */
    internal suspend fun recognizeBands(
        recognizer: TextRecognizer,
        frame: Bitmap,
        bands: List<OcrBand>,
        scale: Float,
    ): List<OcrLine> {
        // A single band skips the composite copy and is read in place.
        if (bands.size == 1) {
            return recognizeRows(recognizer, frame, bands.single(), scale)
        }
        // `BandStack` supplies the composite height and each band's top row inside the composite
        // (`cropTops`).
        val stack = BandStack(bands)
        val composite = Bitmap.createBitmap(frame.width, stack.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(composite)
        // Fill the background with a frame pixel instead of transparent black.
        canvas.drawColor(frame.getPixel(0, bands.first().top))
        bands.forEachIndexed { i, band ->
            canvas.drawBitmap(
                frame,
                Rect(0, band.top, frame.width, band.bottom),
                Rect(0, stack.cropTops[i], frame.width, stack.cropTops[i] + band.height),
                null,
            )
        }
        // The composite is read as one full-height band, so its boxes come back in composite rows
        // and still need the per-band shift below.
        val lines = recognizeRows(recognizer, composite, OcrBand(0, composite.height), scale)
        // Each line belongs to the last band whose composite top lies above its vertical
        // center; shift it by that band's offset back into frame rows.
        return lines.map { line ->
            val region = line.region ?: return@map line
            val centerY = region.y + region.h / 2
            val index = stack.cropTops.indices.lastOrNull { stack.cropTops[it] <= centerY } ?: 0
            // Example: a band at frame row 400 placed at composite row 120 gives dy 280, so a line
            // at composite y 130 returns to frame y 410.
            val dy = (bands[index].top - stack.cropTops[index]).toFloat()
            listOf(line).mapBoxes { r -> DropRect(r.x, r.y + dy, r.w, r.h) }.single()
        }
    }

    /** One ML Kit pass over [band]'s rows, optionally downscaled by [scale]. Line, word
     *  and character boxes are mapped back to [frame]'s pixel coordinates (via [band]'s
     *  row offset) before returning. */
    suspend fun recognizeRows(
        recognizer: TextRecognizer,
        frame: Bitmap,
        band: OcrBand,
        scale: Float,
    ): List<OcrLine> {
        // A band covering the whole frame is read without creating a cropped copy.
        val row = if (band.top == 0 && band.bottom == frame.height) {
            frame
        } else {
            Bitmap.createBitmap(frame, 0, band.top, frame.width, band.height)
        }
        // Bitmap.createScaledBitmap rejects non-positive sizes, so each side is at least 1px.
        val bitmap =
            if (scale == 1f) row
            else Bitmap.createScaledBitmap(
                row,
                maxOf(1, (row.width * scale).roundToInt()),
                maxOf(1, (row.height * scale).roundToInt()),
                true,
            )
        // Scaled-pass coordinates are multiplied back by the width ratio on both axes. Example: a
        // 2560 px row read at 1080 px wide gives a factor of about 2.37.
        val smallToSrc = row.width.toFloat() / bitmap.width
        // Band rows are added after scaling, because the crop started at `band.top` in the frame.
        val smallToSrcY = band.top.toFloat()
        val result = recognize(recognizer, bitmap)
        // Blocks are flattened, so block grouping is lost and only lines, words and symbols
        // remain.
        val lines = result.textBlocks.flatMap { it.lines }.map { line ->
            OcrLine(
                line.text,
                line.boundingBox?.toDropRect(),
                line.elements.map { el ->
                    val symbols = el.symbols.map { it.text to it.boundingBox?.toDropRect() }
                    // Character boxes are kept only when the symbols spell the word exactly
                    // and every symbol has a usable box; overlapping padded boxes are merged.
                    val charBoxes: List<DropRect> = run {
                        // A word with no symbols, more than 512 symbols, or symbols that do not
                        // spell its text gets an empty box list, never a partial one.
                        if (symbols.isEmpty() || symbols.size > 512 ||
                            symbols.joinToString("") { it.first } != el.text
                        ) {
                            return@run emptyList()
                        }
                        val boxes = ArrayList<DropRect>(symbols.size)
                        for ((_, box) in symbols) {
                            if (box == null) return@run emptyList()
                            if (!listOf(box.x, box.y, box.w, box.h).all { it.isFinite() }) return@run emptyList()
                            if (box.w <= 0f || box.h <= 0f) return@run emptyList()
                            boxes.add(box)
                        }
                        val padded = boxes.filter { it.w > 0f && it.h > 0f }.map { r ->
                            val pad = (r.h * 0.07f).coerceIn(1f, 3f)
                            DropRect(r.x - pad, r.y - pad, r.w + pad * 2f, r.h + pad * 2f)
                        }
                        if (padded.size > 512) return@run emptyList()
                        val merged = ArrayList<DropRect>()
                        for (box in padded) {
                            if (!listOf(box.x, box.y, box.w, box.h).all { it.isFinite() }) continue
                            if (box.w <= 0f || box.h <= 0f) continue
                            var r = box
                            var i = 0
                            while (i < merged.size) {
                                val other = merged[i]
                                val overlapW = minOf(r.x + r.w, other.x + other.w) - maxOf(r.x, other.x)
                                val overlapH = minOf(r.y + r.h, other.y + other.h) - maxOf(r.y, other.y)
                                // Two boxes merge only when their overlap covers more than 10% of
                                // the smaller box's area, so boxes that barely touch stay
                                // separate.
                                if (overlapW > 0f && overlapH > 0f &&
                                    overlapW * overlapH > minOf(r.w * r.h, other.w * other.h) * 0.1f
                                ) {
                                    val left = minOf(r.x, other.x)
                                    val top = minOf(r.y, other.y)
                                    r = DropRect(
                                        left,
                                        top,
                                        maxOf(r.x + r.w, other.x + other.w) - left,
                                        maxOf(r.y + r.h, other.y + other.h) - top,
                                    )
                                    merged.removeAt(i)
                                    // The scan restarts from the first kept box, since the grown
                                    // box may now overlap boxes it was already checked against.
                                    i = 0
                                } else {
                                    i++
                                }
                            }
                            merged.add(r)
                        }
                        merged
                    }
                    OcrWord(el.text, el.boundingBox?.toDropRect(), charBoxes)
                },
            )
        }
        // All line, word and character boxes go through the same transform, keeping them in one
        // coordinate space with the frame.
        return lines.mapBoxes { r ->
            DropRect(r.x * smallToSrc, r.y * smallToSrc + smallToSrcY, r.w * smallToSrc, r.h * smallToSrc)
        }
    }

    private suspend fun scanLoop(
        profile: OcrModelStore.Profile,
        frames: Flow<CapturedFrame>,
        paused: StateFlow<Boolean>,
        generation: AtomicLong,
        emit: suspend (HitEvent) -> Unit,
    ) {
        // A profile with no engine ends its loop at once, and nothing is emitted for it.
        val recognizer = profile.engine() ?: return
        val scanner = ScanLoopClean(dictionary, profile)
        try {
            // Generation this loop last saw; when another loop has moved it on, the
            // scanner state is cleared before the next scan.
            var myGeneration = 0L
            while (true) {
                var frame = frames.first()
                while (true) {
                    // Each scan waits for a frame after the first one seen, so a frame already
                    // sitting in `frames` is never scanned on its own.
                    val newer = frames.drop(1).first()
                    if (paused.value) {
                        // While paused, newer frames replace the held one until a newer frame is
                        // at least 150 ms later. Then the outer loop starts over and skips the
                        // scan because the detector is still paused.
                        if (newer.timeMs - frame.timeMs >= 150) break
                        frame = newer
                    } else {
                        frame = newer
                        break
                    }
                }
                if (paused.value) continue
                // Example: loops A and B both hold 0. A finishes and moves the counter to 1. B's
                // compare-and-set from 0 then fails, so on its next pass B sees 1, clears its
                // scanner and takes 1.
                if (generation.get() != myGeneration) {
                    scanner.clear()
                    myGeneration = generation.get()
                }

                val scale = if (scanLongEdgePx <= 0 || frame.bitmap.width <= 0) {
                    1f
                } else {
                    // The longer side is fitted to the target and images are never upscaled.
                    // Example: 2560×1440 at 1080 gives 1080 / 2560 ≈ 0.42.
                    minOf(1f, scanLongEdgePx.toFloat() / frame.bitmap.width.coerceAtLeast(frame.bitmap.height))
                }
                val lines = recognizeBands(recognizer, frame.bitmap, frame.layout.bands, scale)
                for (ev in scanner.scan(lines, frame.timeMs)) emit(ev)

                // The shared generation only moves on after a complete scan.
                if (generation.compareAndSet(myGeneration, myGeneration + 1)) myGeneration++
            }
        } finally {
            // Runs on cancellation too, so each profile's engine is closed when the flow collector
            // stops.
            recognizer.close()
        }
    }

    /** Suspending bridge over [TextRecognizer.process]; the pass is traced as an async
     *  section keyed by the bitmap's hash code. */
    suspend fun recognize(recognizer: TextRecognizer, bitmap: Bitmap): Text =
        suspendCancellableCoroutine { cont ->
            val traceCookie = bitmap.hashCode()
            // The matching end is in the complete listener, so the section closes whether the pass
            // succeeds, fails or is cancelled.
            Trace.beginAsyncSection("drop.ocrPass", traceCookie)
            val task = recognizer.process(InputImage.fromBitmap(bitmap, 0))
            task.addOnCompleteListener(DIRECT) { Trace.endAsyncSection("drop.ocrPass", traceCookie) }
            // The listeners are attached to the task directly, so resuming does not wait on
            // another executor.
            task.addOnSuccessListener(DIRECT) { cont.resume(it) }
            task.addOnFailureListener(DIRECT) { cont.resumeWithException(it) }
            // A cancelled task cancels the waiting coroutine, and the caller sees a cancellation,
            // not a result.
            task.addOnCanceledListener(DIRECT) { cont.cancel() }
        }

    /**
     * Converts ML Kit's integer left/top/right/bottom box into the float x, y, width and height
     * form used by `DropRect`.
     */
    fun Rect.toDropRect() =
        DropRect(left.toFloat(), top.toFloat(), width().toFloat(), height().toFloat())

    /**
     * Holds the executor passed to every task listener in `recognize`.
     */
    companion object {
        // Runs task callbacks on the thread that completes the task.
        private val DIRECT: Executor = Executor(Runnable::run)
    }
}
