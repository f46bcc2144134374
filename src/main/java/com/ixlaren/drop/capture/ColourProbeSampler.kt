package com.ixlaren.drop.capture

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock

import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.capture.DetectionSource
import com.ixlaren.drop.core.engine.ColourProbe
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.model.DropRect

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Colour-based drop detection. Samples each live probe's region on every
 * captured frame and emits a [EngineEvent.ColourSeen] when the samples land in the
 * probe's tracked colour.
 */
class ColourProbeSampler(
    val probes: () -> List<ColourProbe>,
    val paused: () -> Boolean,
) : DetectionSource {

    /** Most recent captured frame; null until the first frame arrives. */
    var pixelSource: Bitmap? = null

    var lastScanMs = Long.MIN_VALUE

    /** Reused buffer holding the current frame's pixels. */
    var pixelBuf = IntArray(0)

    override val frameIntervalMs: Long
        get() = 0L

    override fun events(frames: Flow<DetectionFrame>): Flow<EngineEvent> = flow {
        frames.collect { detection ->
            val frame = detection.bitmap
            pixelSource = frame
            // Stored before the pause check, so pixelSource stays current while paused.
            if (paused()) return@collect

            val now = SystemClock.elapsedRealtime()
            // Only scanned frames update this, and every event from one frame shares this
            // timestamp.
            lastScanMs = now

            val width = frame.width
            val height = frame.height
            if (width == 0 || height == 0) return@collect
            // Reallocate only when the pixel count changes; a 1080 x 2400 frame needs 2,592,000
            // ints.
            if (pixelBuf.size != width * height) pixelBuf = IntArray(width * height)
            frame.getPixels(pixelBuf, 0, width, 0, 0, width, height)

            for (probe in probes()) {
                if (probe.zone.w <= 0f || probe.zone.h <= 0f) continue
                // Sample an n x n grid across the probe region.
                val n = 5
                var hits = 0
                for (iy in 0 until n) for (ix in 0 until n) {
                    // Samples cell centres of the zone, which is in screen fractions, so it covers the
                    // same part of the screen at any frame scale: x=0.5, w=0.25, ix=0 on a 432 px wide
                    // frame gives (0.5 + 0.25*0.5/5) * 432 = 226. Clamping keeps probes that extend
                    // off-frame in bounds.
                    val x = ((probe.zone.x + probe.zone.w * (ix + 0.5f) / n) * width).toInt().coerceIn(0, width - 1)
                    val y = ((probe.zone.y + probe.zone.h * (iy + 0.5f) / n) * height).toInt().coerceIn(0, height - 1)
                    val pixel = pixelBuf[y * width + x]
                    val rgb = Colours.RGB(Color.red(pixel), Color.green(pixel), Color.blue(pixel))
                    if (Colours.matches(probe.colour, rgb, probe.tolerance)) hits++
                }
                /** 0f (no coverage) to 1f (the whole probe region is the tracked colour). */
                val coverage = hits / (n * n).toFloat()
                // Coverage moves in steps of 1/25 = 0.04, and a probe with no hits emits nothing.
                if (coverage <= 0f || coverage < probe.minCoverage) continue
                // The region seen is the zone on the screen, in screen pixels.
                val sw = detection.screenWidth.toFloat()
                val sh = detection.screenHeight.toFloat()
                val hit = Hit(DropRect(probe.zone.x * sw, probe.zone.y * sh, probe.zone.w * sw, probe.zone.h * sh), coverage)
                emit(EngineEvent.ColourSeen(probe.ruleId, hit.region))
            }
        }
    }

    data class Hit(val region: DropRect, val coverage: Float)
}
