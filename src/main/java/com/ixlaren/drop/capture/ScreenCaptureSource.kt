package com.ixlaren.drop.capture

import android.app.Application
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.os.Trace
import android.util.Log
import android.util.Size
import android.view.Display
import android.view.WindowInsets
import android.view.WindowManager
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ForegroundTracker
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.service.SessionEnd
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The shared screen turned into detection frames.
 *
 * Frames from the projection's VirtualDisplay are paced, downscaled to detection size, diffed
 * in 16 px tiles to find the changed rects, and emitted on [frames]. While the screen is quiet
 * a heartbeat re-emits the last frame without dirty rects.
 */
internal class ScreenCaptureSource(
    /** The service context used for system services and display metrics. */
    val windowContext: DropService,
    /** The projection the VirtualDisplay is created from. */
    val projection: MediaProjection,
) {

    /** Longest edge of a detection frame, in pixels. */
    val maxLongEdgePx = 960

    /**
     * Minimum spacing between emitted frames: the capture fps limit from the settings, or the
     * default display's refresh rate when no limit is set, clamped to 1..60 fps.
     */
    val frameIntervalMs: Long =
        run {
            val settings =
                if (AppGraph.engineBridgeFactory != null) {
                    // Blocks the constructing thread until the first settings value arrives.
                    runBlocking { AppGraph.settingsRepository.settings.first() }
                } else {
                    Settings()
                }
            val captureFpsLimit = settings.captureFpsLimit
            val fps =
                if (captureFpsLimit > 0) {
                    captureFpsLimit.coerceIn(1, 60)
                } else {
                    val refresh =
                        windowContext.getSystemService(DisplayManager::class.java)
                            ?.getDisplay(Display.DEFAULT_DISPLAY)
                            ?.refreshRate
                            ?.roundToInt() ?: 60
                    refresh.coerceIn(1, 60)
                }
            // Integer division: 60 fps gives 16 ms. A 90 Hz display is clamped to 60.
            1000L / fps
        }

    /** Detection frames; the oldest is dropped when consumers fall behind. */
    private val _frames =
        MutableSharedFlow<DetectionFrame>(replay = 0, extraBufferCapacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val frames: SharedFlow<DetectionFrame> = _frames.asSharedFlow()

    private val _captureFps = MutableStateFlow(0f)

    /** Measured capture rate, published about once a second during capture. */
    val captureFps: StateFlow<Float> = _captureFps.asStateFlow()

    /** Display size, published whenever the display geometry changes. */
    private val _screenSize = MutableStateFlow(Size(0, 0))
    val screenSize: StateFlow<Size> = _screenSize.asStateFlow()

    // Live capture geometry.
    var width = 0
    var height = 0
    var densityDpi = 0

    var statusBarPx = 0f

    var thread: HandlerThread? = null
    var handler: Handler? = null
    var reader: ImageReader? = null
    var virtualDisplay: VirtualDisplay? = null
    private var projectionCallback: MediaProjection.Callback? = null

    @Volatile
    var started = false

    // Pacing state: the time of the last emitted frame and an image held back until the next slot.
    var lastFrameMs = 0L
    var pending: Image? = null

    /** Extra pacing bound; the effective interval is the larger of this and [frameIntervalMs]. */
    @Volatile
    var demandIntervalMs = 0L

    var fpsWindowStartMs = 0L
    var fpsFrames = 0
    var ageNanos = 0L

    /** Whether the quiet-screen heartbeat re-emits the last frame. */
    @Volatile
    var heartbeat = false

    /** While set, emitted frames carry no dirty rects and the heartbeat stays off. */
    @Volatile
    var takeover = false

    /** The last frame emitted, or null when there is none for the current geometry. */
    var lastEmitted: DetectionFrame? = null

    /** Version of the last frame whose content changed. */
    var contentVersion = 0L

    /** Reused across emits; safe because emits run on the reader thread only. */
    val tileDiff = TileDiff()

    /** Reused across emits, see above. */
    private val downscale = Downscaler()

    /** Emits the held-back image, if capture is still running. */
    val flushPending =
        Runnable {
            // Taken and cleared first, so a later image can be held while this one is emitted.
            val image = pending ?: return@Runnable
            pending = null
            if (!started) {
                image.close()
            } else {
                val now = SystemClock.elapsedRealtime()
                // Pacing is measured from the start of this emit.
                lastFrameMs = now
                try {
                    emitFrame(image, now)
                } finally {
                    image.close()
                }
            }
        }

    /** Re-emits the last frame without dirty rects while the display is on. */
    val beat =
        Runnable {
            val last = lastEmitted
            // Skipped while an image is held, since a real frame follows shortly. The beat is
            // still re-armed.
            if (last != null && pending == null) {
                val display =
                    windowContext.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
                if (display != null && display.state == Display.STATE_ON) {
                    _frames.tryEmit(
                        last.again(emptyList(), last.selfForeground || notTheScreen(), last.contentVersion),
                    )
                }
            }
            armBeat()
        }
    val hiddenBeat = Runnable { hiddenBeat() }

    /**
     * Set while the shared content is hidden: frames are marked as not the screen and
     * [hiddenBeat] keeps re-emitting the last frame.
     */
    @Volatile
    private var contentHidden = false

    /**
     * After the content is shown again, re-emits the last frame as fully dirty, or waits for a
     * held-back image to be emitted first.
     */
    val shownAgain: Runnable =
        object : Runnable {
            override fun run() {
                val last = lastEmitted
                if (last != null && started && !contentHidden) {
                    if (pending != null) {
                        // Retries every 66 ms until the held image has been emitted, so the
                        // full-dirty frame comes last.
                        handler?.postDelayed(this, 66L)
                    } else {
                        val frame =
                            last.again(
                                listOf(DropRect(0f, 0f, last.screenWidth.toFloat(), last.screenHeight.toFloat())),
                                notTheScreen(),
                                versions.incrementAndGet(),
                            )
                        _frames.tryEmit(frame)
                        lastEmitted = frame
                        armBeat()
                    }
                }
            }
        }

    /** Host cover rects, in screen pixels; dirty rects fully inside one are withheld. */
    @Volatile
    var coverRegions: List<DropRect> = emptyList()

    /** Dirty rects still to be delivered with the next emit; touched on the reader thread only. */
    var uncoveredAreas: List<DropRect> = coverRegions

    /** Emits [uncoveredAreas] on top of the last frame when no new image is on its way. */
    val forcedBeat =
        Runnable {
            val last = lastEmitted
            // Emits only when no image is held; otherwise the next emitFrame delivers the withheld
            // rects.
            if (last != null && started && !takeover && uncoveredAreas.isNotEmpty() && pending == null) {
                val withheld = uncoveredAreas
                uncoveredAreas = emptyList()
                val frame =
                    last.again(withheld, last.selfForeground || notTheScreen(), versions.incrementAndGet())
                _frames.tryEmit(frame)
                lastEmitted = frame
                armBeat()
            }
        }

    /** The capture thread's side the session steers (pace, lifted covers, takeover, heartbeat); set while capturing. */
    var worker: Worker? = null

    /** Runs [step] on the capture thread with the [worker] and [forcedBeat] as the re-check after it. */
    fun cycle(step: (Worker, Runnable) -> Unit) {
        step(worker ?: return, forcedBeat)
    }

    inner class Worker {
        /** The pacing bound: [demandIntervalMs], which the reader reads per image. */
        var paceMs: Long
            get() = demandIntervalMs
            set(value) { demandIntervalMs = value }

        /** Queues [regions], covered until now, to be delivered as changed. */
        fun removeCover(regions: List<DropRect>): Worker = apply { uncoveredAreas = uncoveredAreas + regions }

        /** While the takeover covers the screen: no heartbeat, no re-check. */
        fun showTakeover(): Worker = apply { handler?.removeCallbacks(forcedBeat); armBeat() }

        /** The takeover has gone: the whole screen is checked again. */
        fun hideTakeover() {
            val last = lastEmitted ?: return
            removeCover(listOf(DropRect(0f, 0f, last.screenWidth.toFloat(), last.screenHeight.toFloat()))).then(forcedBeat)
            armBeat()
        }

        fun setHeartbeat(on: Boolean): Worker = apply { heartbeat = on; armBeat() }

        /** Runs [next] on the capture thread after this step. */
        fun then(next: Runnable) {
            handler?.post(next)
        }
    }

    /** Tracks the app's own UI in the foreground; frames before [SelfExitGate.untilMs] are flagged. */
    val selfExit = SelfExitGate(SystemClock::elapsedRealtime) { handler?.post(releaseSelf) }

    /** Once the own UI has left, re-emits the last frame as fully dirty and no longer flagged. */
    val releaseSelf =
        Runnable {
            val last = lastEmitted
            // Only a frame flagged as own UI, once notTheScreen() is false again.
            if (last != null && started && last.selfForeground && !notTheScreen()) {
                val frame =
                    last.again(
                        listOf(DropRect(0f, 0f, last.screenWidth.toFloat(), last.screenHeight.toFloat())),
                        false,
                        versions.incrementAndGet(),
                    )
                _frames.tryEmit(frame)
                lastEmitted = frame
                armBeat()
            }
        }

    val displayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit

            override fun onDisplayRemoved(displayId: Int) = Unit

            override fun onDisplayChanged(displayId: Int) {
                // Only the default display, and only while capturing.
                if (displayId != Display.DEFAULT_DISPLAY || !started) return
                val size = queryDisplaySize()
                val dpi = windowContext.resources.configuration.densityDpi
                if (size.width == width && size.height == height && dpi == densityDpi) return
                Log.i(TAG, "display changed ${width}x$height@$densityDpi -> ${size.width}x${size.height}@$dpi")
                width = size.width
                height = size.height
                densityDpi = dpi
                statusBarPx = queryStatusBarPx()
                _screenSize.value = size
                handler?.removeCallbacks(flushPending)
                // The held image has the old size and must not be emitted.
                pending?.close()
                pending = null
                lastEmitted = null // built to the old geometry

                // Swap the surface behind the VirtualDisplay instead of rebuilding it.
                val oldReader = this@ScreenCaptureSource.reader
                // The new reader is published before the surface swap so late images from the old
                // one are closed. The old reader is closed only after the VirtualDisplay renders
                // elsewhere.
                val newReader = newReader(width, height).also { reader = it }
                virtualDisplay?.apply {
                    surface = newReader.surface
                    resize(width, height, densityDpi)
                }
                oldReader?.close()
                // Also forces the next frame to be fully dirty.
                tileDiff.prevHashes = null // prev grids belong to the old geometry
            }
        }

    /**
     * Starts capturing: the projection's VirtualDisplay renders the screen into an ImageReader
     * whose images are paced into [emitFrame] on a thread of its own. [stop] undoes each step.
     */
    fun start() {
        if (started) return
        val size = queryDisplaySize()
        width = size.width
        height = size.height
        densityDpi = windowContext.resources.configuration.densityDpi
        statusBarPx = queryStatusBarPx()
        _screenSize.value = size
        val t = HandlerThread("drop-capture").also { it.start() }
        thread = t
        handler = Handler(t.looper)
        started = true
        worker = Worker()
        val r = newReader(width, height).also { reader = it }
        // The projection must have a callback before it makes a display. Android ending it (not
        // the session's own stop, which stops capture first) ends the session with a System end.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                windowContext.mainExecutor.execute { if (started) windowContext.endSession(SessionEnd.System) }
            }
        }.also { projectionCallback = it }, handler)
        virtualDisplay = projection.createVirtualDisplay(
            "drop-capture", width, height, densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, handler,
        )
        windowContext.getSystemService(DisplayManager::class.java)!!.registerDisplayListener(displayListener, handler)
        (windowContext.applicationContext as Application).registerActivityLifecycleCallbacks(selfExit)
    }

    /** Re-arms the heartbeat, if it is enabled and nothing suppresses it. */
    fun armBeat() {
        val pace = handler ?: return
        pace.removeCallbacks(beat)
        if (heartbeat && !takeover && !contentHidden && started) {
            // About 15 beats a second while the screen is quiet.
            pace.postDelayed(beat, 66L)
        }
    }

    /** Turns one captured image into a [DetectionFrame] and emits it. */
    fun emitFrame(image: Image, frameTimeMs: Long) {
        var dirtyRects: List<DropRect> = emptyList()
        // Summed for the per-window average image age logged below.
        ageNanos += System.nanoTime() - image.timestamp
        val width = image.width
        val height = image.height
        val plane = image.planes[0]
        // Never upscales: scale is at most 1. For example, a 1080x2400 screen gives scale 0.4, a
        // 432x960 frame and toScreen 2.5.
        val scale = min(1f, maxLongEdgePx.toFloat() / max(width, height))
        val screenW = width.toFloat()
        val outW = max(1, (screenW * scale).roundToInt())
        val outH = max(1, (height * scale).roundToInt())

        val downscaleStart = System.nanoTime()
        Trace.beginSection("drop.downscale")
        val pixels = downscale.downscale(plane, width, height, outW, outH)
        Trace.endSection()

        val diffStart = System.nanoTime()
        val outWf = outW.toFloat()
        val toScreen = screenW / outWf
        Trace.beginSection("drop.tilediff")
        require(outW > 0 && outH > 0) { "frame must be non-empty" }
        require(pixels.size >= outW * outH) { "pixel buffer smaller than $outW x $outH" }
        // Ceiling division: outW 540 gives 34 tiles.
        val tilesX = (outW + 15) / 16
        val tilesY = (outH + 15) / 16
        val tiles = tilesX * tilesY
        var hashes = tileDiff.scratch
        if (hashes.size != tiles) {
            hashes = LongArray(tiles)
        }
        // FNV-1a 64 over the pixels of each 16x16 tile.
        hashes.fill(-3750763034362895579L)
        for (y in 0 until outH) {
            val rowStart = y * outW
            // Index of the first tile in this tile row.
            var tile = y / 16 * tilesX
            var x = 0
            while (x < outW) {
                val end = min(x + 16, outW)
                var hash = hashes[tile]
                while (x < end) {
                    // FNV-1a: xor the unsigned 32-bit pixel, then multiply by the FNV prime.
                    hash = 1099511628211L * (hash xor (pixels[rowStart + x].toLong() and 0xffffffffL))
                    x++
                }
                hashes[tile] = hash
                tile++
            }
        }
        val prev = tileDiff.prevHashes
        // Hashes only compare against a grid of the same output size. Otherwise the whole frame is
        // reported dirty.
        val comparable = prev != null && tileDiff.prevWidth == outW && tileDiff.prevHeight == outH
        // Double buffering: the previous hash array becomes scratch for the next frame. With no
        // previous array, an empty one forces an allocation next time, so scratch never aliases
        // prevHashes.
        tileDiff.scratch = prev ?: LongArray(0)
        tileDiff.prevHashes = hashes
        tileDiff.prevWidth = outW
        tileDiff.prevHeight = outH
        val tileRects: List<DropRect> =
            if (!comparable) {
                listOf(DropRect(0f, 0f, outWf, outH.toFloat()))
            } else {
                if (tileDiff.dirty.size != tiles) {
                    tileDiff.dirty = BooleanArray(tiles)
                }
                val dirty = tileDiff.dirty
                var anyDirty = false
                for (t in 0 until tiles) {
                    // prev is non-null here because comparable requires it.
                    val changed = hashes[t] != prev!![t]
                    dirty[t] = changed
                    if (changed) anyDirty = true
                }
                if (!anyDirty) {
                    emptyList()
                } else {
                    // Runs of dirty tiles per row; a run with the same span as one in the row
                    // above extends that rect downwards.
                    val spans = ArrayList<IntArray>()
                    // Spans that ended in the previous tile row, keyed by their tile range.
                    var open = HashMap<Long, IntArray>()
                    for (ty in 0 until tilesY) {
                        val next = HashMap<Long, IntArray>()
                        val rowStart = ty * tilesX
                        var tx = 0
                        while (tx < tilesX) {
                            if (!dirty[rowStart + tx]) {
                                tx++
                                continue
                            }
                            var end = tx
                            while (end < tilesX && dirty[rowStart + end]) end++
                            val lastTile = end - 1
                            // Packs first tile in the high 32 bits and last tile in the low 32. A
                            // run extends a rect only when the run in the row above has exactly
                            // the same start and end.
                            val key = (tx.toLong() shl 32) or lastTile.toLong()
                            var span = open.remove(key)
                            if (span != null) {
                                span[3] = ty
                            } else {
                                // Span layout is [firstTileX, firstTileY, lastTileX, lastTileY].
                                // Tiles 2..4 dirty in rows 0 and 1 become one span [2, 0, 4, 1].
                                span = intArrayOf(tx, ty, lastTile, ty)
                                spans.add(span)
                            }
                            next[key] = span
                            tx = end
                        }
                        open = next
                    }
                    spans.map { span ->
                        val left = span[0] * 16
                        val top = span[1] * 16
                        DropRect(
                            left.toFloat(),
                            top.toFloat(),
                            (min(outW, (span[2] + 1) * 16) - left).toFloat(),
                            (min(outH, (span[3] + 1) * 16) - top).toFloat(),
                        )
                    }
                }
            }
        // Tile rects map to screen pixels with the single x factor, for both axes.
        var changed = tileRects.map { DropRect(it.x * toScreen, it.y * toScreen, it.w * toScreen, it.h * toScreen) }
        val last = lastEmitted
        // A new geometry, or no last frame, delivers all changes unfiltered and leaves
        // uncoveredAreas for a later emit.
        if (last != null && last.screenWidth == width && last.screenHeight == height) {
            // During takeover dirtyRects stays empty and uncoveredAreas is kept.
            if (!takeover) {
                val covers = coverRegions
                // Tile edge in screen pixels: 16 × 2.5 = 40.
                val grid = 16 * toScreen
                if (changed.isNotEmpty()) {
                    // Covers snapped outwards to the tile grid.
                    val snapped =
                        covers.map { cover ->
                            val left = floor(cover.x / grid) * grid
                            val top = floor(cover.y / grid) * grid
                            DropRect(
                                left,
                                top,
                                ceil((cover.x + cover.w) / grid) * grid - left,
                                ceil((cover.y + cover.h) / grid) * grid - top,
                            )
                        }
                    // The status bar is rounded up to whole tiles. 63 px with a 40 px grid gives
                    // an 80 px band.
                    val statusBand = ceil(statusBarPx / grid) * grid
                    changed =
                        changed.filter { rect ->
                            // Narrow changes inside the status bar band are dropped.
                            (!(rect.y + rect.h <= statusBand + 0.5f) || !(rect.w <= screenW * 0.5f)) &&
                                snapped.none { cover ->
                                    rect.x >= cover.x - 0.5f &&
                                        rect.y >= cover.y - 0.5f &&
                                        rect.x + rect.w <= cover.x + cover.w + 0.5f &&
                                        rect.y + rect.h <= cover.y + cover.h + 0.5f
                                }
                        }
                }
                val withheld = uncoveredAreas
                uncoveredAreas = emptyList()
                dirtyRects = changed + withheld
            }
        } else {
            dirtyRects = changed
        }
        Trace.endSection()
        // The version advances only on changed content. versions is shared by all instances.
        if (dirtyRects.isNotEmpty()) {
            contentVersion = versions.incrementAndGet()
        }

        Trace.beginSection("drop.frameBitmap")
        // pixels is the downscaler's reused buffer, so the frame gets a bitmap and a fresh luma
        // array built from it.
        val bitmap = Bitmap.createBitmap(pixels, outW, outH, Bitmap.Config.ARGB_8888)
        bitmap.setHasAlpha(false)
        Trace.endSection()

        Trace.beginSection("drop.luma")
        val luma = ByteArray(pixels.size)
        for (i in pixels.indices) {
            val p = pixels[i]
            // Luma is (R + 2G + B) / 4. The additive terms bind tighter than ushr, so the sum is
            // shifted as a whole. White gives 1020 >> 2 = 255, which fits a byte.
            luma[i] = (((p ushr 16) and 0xff) + (((p ushr 8) and 0xff) shl 1) + (p and 0xff) ushr 2).toByte()
        }
        Trace.endSection()
        val lumaEnd = System.nanoTime()

        // Starts the first one-second rate window.
        if (fpsWindowStartMs == 0L) {
            fpsWindowStartMs = frameTimeMs
        }
        val framesInWindow = ++fpsFrames
        val windowMs = frameTimeMs - fpsWindowStartMs
        if (windowMs >= 1000L) {
            // For example, 31 frames in 1033 ms publishes 30.0 fps.
            _captureFps.value = framesInWindow * 1000f / windowMs
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                val age = String.format(Locale.ROOT, "%.1f", ageNanos / 1e6 / fpsFrames)
                Log.d(TAG, "capture: $fpsFrames frames in $windowMs ms, image age $age ms")
            }
            fpsWindowStartMs = frameTimeMs
            fpsFrames = 0
            ageNanos = 0L
        }
        if (dirtyRects.isNotEmpty() && Log.isLoggable(TAG, Log.DEBUG)) {
            val readyMs = SystemClock.elapsedRealtime() - frameTimeMs
            val imageAgeMs = (System.nanoTime() - image.timestamp) / 1_000_000
            Log.d(
                TAG,
                "capture: changed frame ready $readyMs ms after its image, image $imageAgeMs ms old, downscale " +
                    "${(diffStart - downscaleStart) / 1_000_000} ms, diff to luma ${(lumaEnd - diffStart) / 1_000_000} ms",
            )
        }
        val frame =
            DetectionFrame(
                bitmap,
                toScreen,
                width,
                height,
                frameTimeMs,
                dirtyRects,
                notTheScreen() || frameTimeMs < selfExit.untilMs,
                contentVersion,
                luma,
                coverRegions,
            )
        _frames.tryEmit(frame)
        lastEmitted = frame
        armBeat()
    }

    /** While the content is hidden, re-emits the last frame flagged as not the screen every 250 ms. */
    fun hiddenBeat() {
        val last = lastEmitted
        if (started && contentHidden && last != null) {
            val display = windowContext.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
            if (display != null && display.state == Display.STATE_ON) {
                _frames.tryEmit(last.again(emptyList(), true, last.contentVersion))
            }
        }
        if (started && contentHidden) {
            // Re-arms itself every 250 ms until the content is shown again or capture stops.
            handler?.postDelayed(hiddenBeat, 250L)
        }
    }

    /** True while frames must not be treated as the user's screen. */
    fun notTheScreen(): Boolean = ForegroundTracker.suppress.value || contentHidden

    private fun queryDisplaySize(): Size =
        windowContext.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds.let {
            Size(it.width(), it.height())
        }

    /**
     * Status-bar inset: the window-manager insets when they report one, else the framework
     * resource.
     */
    private fun queryStatusBarPx(): Float {
        val fromMetrics =
            windowContext.getSystemService(WindowManager::class.java)!!
                .maximumWindowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()).top
        // A zero inset falls back to the framework dimen, and to 0 if that is absent.
        if (fromMetrics > 0) return fromMetrics.toFloat()
        val resources = windowContext.resources
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id != 0) resources.getDimensionPixelSize(id).toFloat() else 0f
    }

    fun setContentHidden(hidden: Boolean) {
        // Repeated calls with the same value change nothing.
        if (contentHidden == hidden) return
        contentHidden = hidden
        Log.i(TAG, if (hidden) "shared content hidden: detection stops" else "shared content shown")
        // Scheduling happens on the reader thread. Before start, or after stop, nothing is posted.
        handler?.post {
            val pace = handler ?: return@post
            pace.removeCallbacks(hiddenBeat)
            pace.removeCallbacks(shownAgain)
            if (hidden) {
                hiddenBeat()
            } else {
                // Waits 66 ms before the full-dirty re-emit.
                pace.postDelayed(shownAgain, 66L)
            }
            armBeat()
        }
    }

    fun stop() {
        if (!started) return
        // Cleared first, so listeners and runnables already queued become no-ops.
        started = false
        windowContext.getSystemService(DisplayManager::class.java)!!.unregisterDisplayListener(displayListener)
        (windowContext.applicationContext as Application)
            .unregisterActivityLifecycleCallbacks(selfExit)
        virtualDisplay?.release()
        virtualDisplay = null
        projectionCallback?.let { projection.unregisterCallback(it) }
        projectionCallback = null
        // Reader-thread state is released on the reader thread.
        handler?.run {
            removeCallbacks(flushPending)
            removeCallbacks(beat)
            removeCallbacks(forcedBeat)
            removeCallbacks(releaseSelf)
            removeCallbacks(hiddenBeat)
            removeCallbacks(shownAgain)
            // quitSafely still delivers this message because it is already due, so held images and
            // the reader close on their own thread.
            post {
                lastEmitted = null
                pending?.close()
                pending = null
                reader?.close()
                reader = null
            }
        }
        thread?.quitSafely()
        thread = null
        // Later armBeat or setContentHidden calls find no handler and do nothing.
        handler = null
        worker = null
        _captureFps.value = 0f
    }

    /** An RGBA reader whose images are paced into [emitFrame] on [handler]. */
    private fun newReader(
        w: Int,
        h: Int,
    ): ImageReader =
        ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 3).apply {
            // Images from a reader that has since been replaced are only closed.
            setOnImageAvailableListener({ r ->
                val image =
                    try {
                        r.acquireLatestImage()
                    } catch (e: IllegalStateException) {
                        null
                    } ?: return@setOnImageAvailableListener
                // Drops images after stop, and images from a reader replaced on a display change.
                if (!started || r !== reader) {
                    image.close()
                    return@setOnImageAvailableListener
                }
                val now = SystemClock.elapsedRealtime()
                // The effective interval is the larger bound. With 16 and 100 ms and the last emit
                // 40 ms ago, the image is held 60 ms.
                val flushDelay = max(frameIntervalMs, demandIntervalMs) - (now - lastFrameMs)
                if (flushDelay > 0) {
                    // Too early: hold the newest image until the next slot.
                    pending?.close()
                    pending = image
                    handler?.run {
                        removeCallbacks(flushPending)
                        postDelayed(flushPending, flushDelay)
                    }
                } else {
                    handler?.removeCallbacks(flushPending)
                    pending?.close()
                    pending = null
                    lastFrameMs = now
                    try {
                        emitFrame(image, now)
                    } finally {
                        image.close()
                    }
                }
            }, handler)
        }

    /** Nearest-neighbour downscale of an RGBA_8888 plane into opaque ARGB pixels, buffers reused. */
    private class Downscaler {
        private var columns = IntArray(0)
        private var columnsKey = 0L
        private var row = IntArray(0)
        private var pixels = IntArray(0)

        fun downscale(
            plane: Image.Plane,
            width: Int,
            height: Int,
            outW: Int,
            outH: Int,
        ): IntArray {
            // The code assumes 4 bytes per pixel.
            check(plane.pixelStride == 4) { "RGBA_8888 plane expected, pixelStride=${plane.pixelStride}" }
            val buffer = plane.buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
            // Row stride is in bytes and may include padding beyond width pixels.
            val rowStridePx = plane.rowStride / 4
            // Packs source width and outW. Column indices are rebuilt only when either changes;
            // 1080 → 432 maps x to floor(2.5·x).
            val key = outW.toLong() or (width.toLong() shl 32)
            if (columnsKey != key || columns.size != outW) {
                columns = IntArray(outW) { min(width - 1, it * width / outW) }
                columnsKey = key
            }
            if (row.size < width) {
                row = IntArray(width)
            }
            if (pixels.size != outW * outH) {
                pixels = IntArray(outW * outH)
            }
            val row = row
            val columns = columns
            val out = pixels
            var i = 0
            for (y in 0 until outH) {
                // Nearest source row; the clamp keeps it at most height - 1.
                buffer.position(min(height - 1, y * height / outH) * rowStridePx)
                buffer.get(row, 0, width)
                for (x in 0 until outW) {
                    val p = row[columns[x]]
                    // RGBA in memory to ARGB, alpha forced opaque.
                    out[i++] = ((p and 0xff) shl 16) or 0xff000000.toInt() or (p and 0xff00) or ((p ushr 16) and 0xff)
                }
            }
            return out
        }
    }

    companion object {
        private const val TAG = "ScreenCaptureSource"

        /** Source of frame content versions. */
        @JvmField
        val versions = AtomicLong()

        /** The same pixels as a new frame, stamped now. */
        fun DetectionFrame.again(
            dirtyRects: List<DropRect>,
            selfForeground: Boolean,
            contentVersion: Long,
        ): DetectionFrame =
            DetectionFrame(
                bitmap,
                toScreenScale,
                screenWidth,
                screenHeight,
                SystemClock.elapsedRealtime(),
                dirtyRects,
                selfForeground,
                contentVersion,
                luma,
                covers,
            )
    }
}
