package com.ixlaren.drop.capture.nsfw

import android.graphics.Bitmap
import android.os.SystemClock
import com.ixlaren.drop.capture.motion.PxBox
import com.ixlaren.drop.capture.motion.motionFrame
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.capture.DetectionSource
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.model.DropRect
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [DetectionSource] of the NSFW model: once [store] has the model file, it runs the model on ONNX
 * Runtime ([NsfwSession], [OrtBackend] on the CPU) over the newest frame, reports what it finds as
 * [EngineEvent.NsfwSeen] and ends each pass with [EngineEvent.NsfwPassEnd]. Between passes the
 * boxes move with the screen ([NsfwTracking]) and are reported again where they moved to.
 * Nothing runs while [paused].
 */
class OrtNsfwDetector(
    val store: NsfwModelStore,
    val model: NsfwModel,
    val settings: SettingsRepository.Settings,
    val paused: StateFlow<Boolean>,
    val dispatcher: () -> CoroutineDispatcher,
) : DetectionSource {

    override val frameIntervalMs: Long
        get() = 1000L / settings.nsfwScanHz.coerceIn(1, 60)

    override fun events(frames: Flow<DetectionFrame>): Flow<EngineEvent> = channelFlow {
        val file = (store.state.first { it is ModelState.Ready } as ModelState.Ready).file
        val tracking = NsfwTracking()
        // Only the newest frame waits for the next pass.
        val newest = Channel<DetectionFrame>(Channel.CONFLATED)
        launch {
            var runner: Pair<ScanPlan, OrtBackend>? = null
            var input: NsfwInput? = null
            try {
                for (frame in newest) {
                    val frameW = frame.bitmap.width
                    val frameH = frame.bitmap.height
                    val focus = PxBox(0, 0, frameW, frameH)
                    val plan = ScanRegionKt.planScan(model, frameW, frameH, focus, ArrayList<PxBox>(), settings.nsfwCustomInputSize)
                    val started = SystemClock.elapsedRealtime()
                    val found = withContext(dispatcher()) {
                        // A session and input are built for one input size and kept while it holds.
                        val open = runner?.takeIf { it.first.width == plan.width && it.first.height == plan.height }
                            ?: run {
                                runner?.second?.close()
                                input?.close()
                                input = NsfwInput(plan.width, plan.height)
                                val session = NsfwSession.build(model, file, false, false, FastThreads, plan.width, plan.height)
                                (plan to OrtBackend("cpu", session)).also { runner = it }
                            }
                        fill(input!!, frame.bitmap, plan)
                        open.second.run(input!!) { out: NsfwOutput -> decode(out, plan, frame.toScreenScale) } as List<BoxTracker.Detection>
                    }
                    tracking.onPass(found, frame, SystemClock.elapsedRealtime() - started)
                    for (d in found) send(EngineEvent.NsfwSeen(d.clazz, d.confidence, d.region))
                    tracking.reported = found.map { it.region }
                    send(EngineEvent.NsfwPassEnd)
                }
            } finally {
                runner?.second?.close()
                input?.close()
            }
        }
        frames.collect { frame ->
            if (paused.value) return@collect
            newest.trySend(frame)
            // Between passes the boxes move with the screen; a box is reported again where it moved to.
            val motionFrame = frame.motionFrame() ?: return@collect
            val moved = tracking.motion.onFrame(motionFrame)
            val (velocityX, velocityY) = if (moved == null) 0f to 0f else tracking.motion.sharedVelocity()
            tracking.vx = velocityX * frame.toScreenScale
            tracking.vy = velocityY * frame.toScreenScale
            if (moved != null) {
                tracking.live = tracking.live.mapIndexed { i, d ->
                    moved.getOrNull(i)?.let { r -> d.copy(region = DropRect(r.x * frame.toScreenScale, r.y * frame.toScreenScale, r.w * frame.toScreenScale, r.h * frame.toScreenScale)) } ?: d
                }
            }
            val ahead = tracking.live.map { tracking.ahead(it) }
            tracking.live.forEachIndexed { i, d ->
                if (ahead[i] != tracking.reported.getOrNull(i)) send(EngineEvent.NsfwSeen(d.clazz, d.confidence, ahead[i]))
            }
            tracking.reported = ahead
        }
        newest.close()
    }

    /** The plan's area of [bitmap], sampled to the input size, as RGB planes in 0..1. */
    private fun fill(input: NsfwInput, bitmap: Bitmap, plan: ScanPlan) {
        val area = plan.area
        val pixels = IntArray(area.w * area.h)
        bitmap.getPixels(pixels, 0, area.w, area.x, area.y, area.w, area.h)
        val plane = plan.width * plan.height
        for (y in 0 until plan.height) {
            val sy = min(area.h - 1, y * area.h / plan.height)
            for (x in 0 until plan.width) {
                val p = pixels[sy * area.w + min(area.w - 1, x * area.w / plan.width)]
                val i = y * plan.width + x
                input.pixels[i] = ((p shr 16) and 0xff) / 255f
                input.pixels[plane + i] = ((p shr 8) and 0xff) / 255f
                input.pixels[2 * plane + i] = (p and 0xff) / 255f
            }
        }
    }

    /**
     * A classifier's scores ([1, classes]) each stand for the scanned area; a detector's rows
     * ([1, 4 + classes, boxes], centre and size in input pixels) give boxes over [FLOOR], overlaps
     * of one class kept once. Regions come back in screen pixels.
     */
    private fun decode(out: NsfwOutput, plan: ScanPlan, toScreen: Float): List<BoxTracker.Detection> {
        val data = out.data
        val area = plan.area
        val sx = area.w.toFloat() / plan.width * toScreen
        val sy = area.h.toFloat() / plan.height * toScreen
        if (out.shape.size == 2) {
            val names = if (out.shape[1].toInt() == GANTMAN.size) GANTMAN else NUDENET
            val whole = DropRect(area.x * toScreen, area.y * toScreen, area.w * toScreen, area.h * toScreen)
            return (0 until out.shape[1].toInt()).mapNotNull { c ->
                val score = data.get(c)
                if (score < FLOOR) null else BoxTracker.Detection(names.getOrElse(c) { "class_$c" }, score, whole, 0f, 0f)
            }
        }
        val rows = out.shape[1].toInt()
        val boxes = out.shape[2].toInt()
        val found = ArrayList<BoxTracker.Detection>()
        for (b in 0 until boxes) {
            var best = -1
            var score = FLOOR
            for (c in 4 until rows) {
                val s = data.get(c * boxes + b)
                if (s >= score) { score = s; best = c - 4 }
            }
            if (best < 0) continue
            val w = data.get(2 * boxes + b)
            val h = data.get(3 * boxes + b)
            val x = data.get(b) - w / 2
            val y = data.get(boxes + b) - h / 2
            val region = DropRect(area.x * toScreen + x * sx, area.y * toScreen + y * sy, w * sx, h * sy)
            val clazz = NUDENET.getOrElse(best) { "class_$best" }
            found += BoxTracker.Detection(clazz, score, region, 0f, 0f)
        }
        val kept = ArrayList<BoxTracker.Detection>()
        for (d in found.sortedByDescending { it.confidence }) {
            if (kept.none { it.clazz == d.clazz && iou(it.region, d.region) > 0.45f }) kept += d
        }
        return kept
    }

    private fun iou(a: DropRect, b: DropRect): Float {
        val w = min(a.x + a.w, b.x + b.w) - max(a.x, b.x)
        val h = min(a.y + a.h, b.y + b.h) - max(a.y, b.y)
        if (w <= 0f || h <= 0f) return 0f
        return w * h / (a.w * a.h + b.w * b.h - w * h)
    }

    companion object {
        /** Scores under this are not reported; the rules set their own bar above it. */
        const val FLOOR = 0.2f

        private val FastThreads = max(1, Runtime.getRuntime().availableProcessors() / 2)

        /** The MobileNetV2 classifier's classes. */
        val GANTMAN = listOf("drawings", "hentai", "neutral", "porn", "sexy")

        /** NudeNet v3's classes. */
        val NUDENET = listOf(
            "FEMALE_GENITALIA_COVERED", "FACE_FEMALE", "BUTTOCKS_EXPOSED", "FEMALE_BREAST_EXPOSED",
            "FEMALE_GENITALIA_EXPOSED", "MALE_BREAST_EXPOSED", "ANUS_EXPOSED", "FEET_EXPOSED",
            "BELLY_COVERED", "FEET_COVERED", "ARMPITS_COVERED", "ARMPITS_EXPOSED", "FACE_MALE",
            "BELLY_EXPOSED", "MALE_GENITALIA_EXPOSED", "ANUS_COVERED", "FEMALE_BREAST_COVERED",
            "BUTTOCKS_COVERED",
        )
    }
}
