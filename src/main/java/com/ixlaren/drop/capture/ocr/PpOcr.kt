/*
 * Runs two-stage text recognition on horizontal bands of a bitmap with ONNX Runtime. read copies a
 * band into the shared pixels array, detect finds text boxes in it, and recognize decodes each box
 * in batches of up to eight through CTC. The Det and Rec inner classes both index that one pixels
 * array, so each read must finish before the next one starts. Two sessions of each model let the
 * helper thread do part of the work in parallel. Recognized lines are cached by a hash of their
 * box pixels in a bounded LRU map.
 */
package com.ixlaren.drop.capture.ocr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.os.Trace
import android.util.Log
import com.ixlaren.drop.capture.FastCores
import com.ixlaren.drop.capture.OrtSessions
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Owns two detection and two recognition sessions plus the helper thread; close releases all of
 * them.
 */
class PpOcr(det: File, rec: File, private val dict: List<Char>) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    /**
     * Reuses a direct buffer and a float array across calls and grows them only when a larger
     * input arrives.
     */
    inner class Det(val session: OrtSession) {
        private val name = session.inputNames.first()
        private var buf: FloatBuffer =
            ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder()).asFloatBuffer()
        private var input: FloatArray = FloatArray(0)
        // Rows are read from pixels starting at band-relative row top. Width and height are padded
        // up to multiples of 32, so w=1080 becomes tw=1088. The returned boxes are shifted by top
        // so they are in band coordinates.
        fun boxes(w: Int, top: Int, h: Int): ArrayList<IBox> {
            val tw = (w + 31) / 32 * 32
            val th = (h + 31) / 32 * 32
            val size = tw * th
            val tensor3 = size * 3
            if (buf.capacity() < tensor3)
                // 12 bytes per pixel: three channels of four-byte floats.
                buf = ByteBuffer.allocateDirect(size * 12).order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
            if (input.size < tensor3) input = FloatArray(tensor3)
            val x = input
            // Zeroes the padding columns w..tw of every row and the rows h..th, because the reused
            // array still holds the previous frame there.
            for (c in 0..2) {
                val base = c * size
                for (y in 0 until h)
                    x.fill(0f, base + y * tw + w, base + y * tw + tw)
                x.fill(0f, base + h * tw, base + size)
            }
            // Per-channel mean and standard deviation, applied in R, G, B order.
            val norm = floatArrayOf(0.485f, 0.456f, 0.406f)
            val std = floatArrayOf(0.229f, 0.224f, 0.225f)
            for (y in 0 until h) {
                val row = (top + y) * w
                val dst = y * tw
                for (i in 0 until w) {
                    val p = pixels[row + i]
                    // The layout is planar: red (bits 16-23) fills plane 0, green plane 1 and blue
                    // plane 2.
                    x[dst + i] = (((p shr 16 and 0xFF) / 255f) - norm[0]) / std[0]
                    x[size + dst + i] = (((p shr 8 and 0xFF) / 255f) - norm[1]) / std[1]
                    x[2 * size + dst + i] = (((p and 0xFF) / 255f) - norm[2]) / std[2]
                }
            }
            buf.clear()
            buf.put(x, 0, tensor3)
            buf.flip()
            // NCHW shape 1×3×th×tw.
            val tensor = OnnxTensor.createTensor(env, buf, longArrayOf(1, 3, th.toLong(), tw.toLong()))
            return tensor.use { t ->
                val result = session.run(mapOf(name to t))
                result.use {
                    val out = it[0] as OnnxTensor
                    val map = out.floatBuffer
                    // tw goes to detBoxes as the row width of the padded probability map.
                    val probs = FloatArray(map.remaining()).also(map::get)
                    detBoxes(probs, w, h, tw).also { d ->
                        if (top != 0) d.forEachIndexed { i, b -> d[i] = IBox(b.x0, b.y0 + top, b.x1, b.y1 + top) }
                    }
                }
            }
        }
    }

    /**
     * scores holds the logits and grows only when needed. counts is scratch space for background,
     * reused for every box.
     */
    inner class Rec(val session: OrtSession) {
        private val input = session.inputNames.first()
        private var buf: FloatBuffer =
            ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder()).asFloatBuffer()
        private var scores: FloatArray = FloatArray(0)
        /**
         * One bin for each 3-bit-per-channel colour: 512 bins.
         */
        private val counts = IntArray(8 * 8 * 8)
        /**
         * Each box in idxs is resampled to height IMG_H at its own width tws[i], then zero-padded
         * on the right to the widest box in the batch. Each decoded line goes into out[i], so
         * batches running on other threads never write the same slot.
         */
        fun read(
            idxs: List<Int>,
            w: Int,
            boxes: List<IBox>,
            tws: IntArray,
            out: Array<OcrLine?>
        ) {
            // Batch width is the largest target width; widths 100 and 160 give tw=160.
            val tw = idxs.fold(tws[idxs.first()], { m, i -> maxOf(m, tws[i]) })
            val tw192 = tw * IMG_H
            val tensor3 = idxs.size * 3 * tw192
            if (buf.capacity() < tensor3)
                buf = ByteBuffer.allocateDirect(tensor3 * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
            buf.clear()
            // Clears the whole tensor, because narrower boxes leave padding behind them.
            for (i in 0 until tensor3) buf.put(i, 0f)
            for ((t, i) in idxs.withIndex()) {
                val base = t * 3 * tw192
                val b = boxes[i]
                val nw = tws[i]
                // Bilinear resampling. Each target pixel centre maps back into the box with a
                // half-pixel offset and is clamped inside it. For a box 96 high, sy=2, so ty=0
                // samples at fy=y0+0.5.
                val sx = b.w.toFloat() / nw
                val sy = b.h.toFloat() / IMG_H
                val x1 = b.x1 - 1
                val y1 = b.y1 - 1
                for (ty in 0 until IMG_H) {
                    val fy = (b.y0 + (ty + 0.5f) * sy - 0.5f).coerceIn(b.y0.toFloat(), y1.toFloat())
                    val y0 = fy.toInt()
                    // On the last row and column the neighbour clamps to the same pixel, so
                    // sampling never reads outside the box.
                    val y1s = minOf(y0 + 1, y1)
                    val ay = fy - y0
                    for (tx in 0 until nw) {
                        val fx = (b.x0 + (tx + 0.5f) * sx - 0.5f).coerceIn(b.x0.toFloat(), x1.toFloat())
                        val x0 = fx.toInt()
                        val x1s = minOf(x0 + 1, x1)
                        val ax = fx - x0
                        val p00 = pixels[y0 * w + x0]
                        val p01 = pixels[y0 * w + x1s]
                        val p10 = pixels[y1s * w + x0]
                        val p11 = pixels[y1s * w + x1s]
                        // Offset within one channel plane; base selects the batch item and c*tw192
                        // selects the plane.
                        val px = ty * tw + base + tx
                        for (c in 0..2) {
                            val sh = 16 - 8 * c
                            val bx = 1 - ax
                            val v0 = (p01 shr sh and 0xFF) * ax + (p00 shr sh and 0xFF) * bx
                            val v1 = (p11 shr sh and 0xFF) * ax + (p10 shr sh and 0xFF) * bx
                            // Maps 0..255 to -1..1: 0 gives -1 and 255 gives 1.
                            buf.put(c * tw192 + px, ((v1 * ay + (1 - ay) * v0) / 127.5f) - 1f)
                        }
                    }
                }
            }
            // The buffer may be larger than this batch; the limit makes the tensor cover exactly
            // tensor3 floats.
            buf.limit(tensor3)
            val tensor = OnnxTensor.createTensor(env, buf, longArrayOf(idxs.size.toLong(), 3, IMG_H.toLong(), tw.toLong()))
            tensor.use { t ->
                val result = session.run(mapOf(input to t))
                result.use {
                    val map = it[0] as OnnxTensor
                    val shape = map.info.shape
                    // Output shape is [batch, steps, vocab].
                    val steps = shape[1].toInt()
                    val vocab = shape[2].toInt()
                    val logits = map.floatBuffer
                    if (scores.size < logits.remaining())
                        scores = FloatArray(logits.remaining())
                    val row = scores
                    logits.get(row, 0, logits.remaining())
                    var r = 0
                    for (i in idxs) {
                        // Counts only the time steps that cover the box's real width, not its
                        // padding. With tws=160, tw=320 and steps=80, cols=40.
                        val cols = (tws[i].toFloat() / tw * steps).roundToInt().coerceIn(1, steps)
                        // r*steps*vocab is the offset of this item's logits. The lambda gets two x
                        // positions, which background reads as pixel columns.
                        out[i] =
                            ctcLine(row, r * steps * vocab, steps, vocab, cols, dict, boxes[i]) { left, right ->
                                // True when the dominant background colours at both positions differ clearly
                                val b = boxes[i]
                                // Width in source pixels of one time step; background uses it to
                                // size its sampling window.
                                val colW = b.w.toFloat() / cols
                                val bgLeft = background(w, b, colW, left, counts)
                                val bgRight = background(w, b, colW, right, counts)
                                var diff = 0
                                // Shifts 0, 3 and 6 pick blue, green and red out of the quantized
                                // colour. Two or more levels apart in any channel counts as
                                // different.
                                for (sh in intArrayOf(0, 3, 6))
                                    diff = max(diff, abs((bgLeft shr sh and 7) - (bgRight shr sh and 7)))
                                diff >= 2
                            }
                        r++
                    }
                }
            }
        }
    }

    private val dets: List<Det>
    private val recs: List<Rec>
    /**
     * Runs the second detection and recognition session next to the caller's thread.
     */
    private val helper = Executors.newSingleThreadExecutor(FastCores.newInferThreadFactory("drop-infer-rec"))
    /**
     * Band pixels stored row-major with row width w; the array grows but never shrinks.
     */
    private var pixels = IntArray(0)

    /**
     * Access-ordered map used as an LRU cache of at most 256 entries. A null value records a box
     * that produced no line.
     */
    private val known = object : java.util.LinkedHashMap<Long, OcrLine?>(64, .75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<Long, OcrLine?>) = size > 256
    }
    /**
     * Milliseconds spent in the last detection and the last recognition.
     */
    private val stages = LongArray(2)

    init {
        // Tries the XNNPACK setup first and falls back to the pinned CPU setup if opening throws.
        fun openOrFallback(file: File) = try { open(file, true) } catch (_: Exception) { open(file, false) }
        dets = listOf(Det(openOrFallback(det)), Det(openOrFallback(det)))
        recs = listOf(Rec(openOrFallback(rec)), Rec(openOrFallback(rec)))
    }

    /**
     * Reads band.height rows starting at band.top. The lines are shifted back by band.top into
     * frame coordinates.
     */
    fun read(bitmap: Bitmap, band: OcrBand): List<OcrLine> {
        val w = bitmap.width
        val h = band.height
        if (w <= 0 || h <= 0) return emptyList()
        if (pixels.size < w * h) pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, band.top, w, h)
        Trace.beginSection("drop.ppocrDet")
        val boxes = try { detect(w, h) } finally { Trace.endSection() }
        if (boxes.isEmpty()) return emptyList()
        Trace.beginSection("drop.ppocrRec")
        val lines = try { recognize(boxes, w) } finally { Trace.endSection() }
        if (band.top == 0) return lines
        return lines.mapBoxes { it.copy(y = it.y + band.top) }
    }

    /** Reads each band of [bitmap] in turn; the lines come back in frame coordinates. */
    fun recognize(bitmap: Bitmap, bands: List<OcrBand>): List<OcrLine> = bands.flatMap { read(bitmap, it) }

    /**
     * Bands under 256 rows take one pass. Taller bands are split at half with a 64-row overlap,
     * and the lower part runs on the helper. For h=600, half=300: the upper pass covers rows
     * 0..363 and the lower pass rows 236..599.
     */
    private fun detect(w: Int, h: Int): List<IBox> {
        val t = System.nanoTime()
        val boxes = if (h < 256) dets[0].boxes(w, top = 0, h = h) else {
            val half = h / 2
            val lower = helper.submit<List<IBox>> { dets[1].boxes(w, half - 64, h - half + 64) }
            val upper = dets[0].boxes(w, 0, half + 64)
                .filter { it.y0 + it.y1 < half * 2 }
            // Drops a lower box if it shares more than half of its area with any upper box, which
            // removes duplicates found in the overlap.
            val below = lower.get().filter { l ->
                upper.none { u ->
                    val w = min(u.x1, l.x1) - max(u.x0, l.x0)
                    val h = min(u.y1, l.y1) - max(u.y0, l.y0)
                    w > 0 && h > 0 && 2L * w * h > l.w.toLong() * l.h
                }
            }
            (upper + below).sortedWith(LINE_ORDER)
        }
        // Integer milliseconds, truncated.
        stages[0] = (System.nanoTime() - t) / 1_000_000
        return boxes
    }

    private fun recognize(boxes: List<IBox>, w: Int): ArrayList<OcrLine> {
        // Target width at height 48 keeps the aspect ratio, clamped to 16..320. A 200×40 box gives
        // 240.
        val tws = IntArray(boxes.size) { i ->
            val b = boxes[i]
            (IMG_H * b.w.toFloat() / max(1, b.h)).roundToInt().coerceIn(16, 320)
        }
        // FNV-1a hash of the box size and its pixels, used as cache key
        val keys = LongArray(boxes.size) { i ->
            val b = boxes[i]
            // Seeds the hash with the width and height packed into 64 bits, so boxes with equal
            // pixels but different shapes get different keys.
            var h = (b.w.toLong() shl 32 or b.h.toLong()) xor -3750763034362895579L
            for (y in b.y0 until b.y1) {
                val row = y * w
                for (x in b.x0 until b.x1)
                    h = (h xor pixels[row + x].toLong()) * 1_099_511_628_211L
            }
            h
        }
        val out = arrayOfNulls<OcrLine>(boxes.size)
        val miss = ArrayList<Int>()
        // A cached line is stored relative to its box origin and shifted here onto the current
        // box. A cached null yields no line.
        keys.forEachIndexed { i, k ->
            if (k !in known) {
                miss.add(i); return@forEachIndexed
            }
            val cached = known[k]
            out[i] = cached?.let { c ->
                val dx = boxes[i].x0.toFloat()
                val dy = boxes[i].y0.toFloat()
                listOf(c).mapBoxes { b -> b.copy(x = b.x + dx, y = b.y + dy) }.single()
            }
        }
        // Sorting misses by target width groups similar widths into each batch of eight, which
        // keeps padding small.
        val order = miss.sortedWith(Comparator { a, b -> tws[a].compareTo(tws[b]) })
        val groups = order.chunked(8)
        val t = System.nanoTime()
        // A single batch runs on the caller. Otherwise the helper takes the odd batches with
        // recs[1] and the caller the even ones with recs[0]. get waits for the helper and rethrows
        // anything it threw.
        if (groups.size < 2) for (g in groups) recs[0].read(g, w, boxes, tws, out)
        else {
            val lower = helper.submit(Runnable {
                var i = 1
                while (i <= groups.lastIndex) {
                    recs[1].read(groups[i], w, boxes, tws, out); i += 2
                }
            })
            var i = 0
            while (i <= groups.lastIndex) {
                recs[0].read(groups[i], w, boxes, tws, out); i += 2
            }
            lower.get()
        }
        stages[1] = (System.nanoTime() - t) / 1_000_000
        // Stores each new result relative to its box origin, null included, so the same pixels at
        // another position hit the cache.
        for (i in miss) {
            val k = keys[i]
            out[i]?.let {
                val dx = -boxes[i].x0.toFloat()
                val dy = -boxes[i].y0.toFloat()
                listOf(it).mapBoxes { b -> b.copy(x = b.x + dx, y = b.y + dy) }.single()
            }.also { known[k] = it }
        }
        // Boxes without a line are dropped; the rest keep box order.
        return ArrayList(out.filterNotNull())
    }

    /**
     * Returns the most frequent quantized colour in a window of ±r columns around cx, over all
     * rows of the box, where r is 60% of h and at least 1. Each colour keeps the top three bits of
     * every channel: red in bits 6-8, green in 3-5 and blue in 0-2.
     */
    private fun background(w: Int, b: IBox, h: Float, cx: Float, counts: IntArray): Int {
        val r = max(1, (h * 0.6f).roundToInt())
        val c = cx.toInt()
        val x0 = max(b.x0, c - r)
        val x1 = min(b.x1, c + r + 1)
        counts.fill(0)
        var best = 0
        for (y in b.y0 until b.y1) {
            val row = y * w
            for (x in x0 until x1) {
                val p = pixels[row + x]
                val quant = (p shr 5 and 7) or ((p shr 21 and 7) shl 6) or ((p shr 13 and 7) shl 3)
                // On a tie the colour counted first stays best.
                if (++counts[quant] > counts[best]) best = quant
            }
        }
        return best
    }

    /**
     * Ends profiling only when the profile tag is enabled. shutdown does not wait for queued tasks
     * before the sessions close.
     */
    override fun close() {
        if (Log.isLoggable("PpOcrProfile", Log.VERBOSE))
            runCatching { dets.forEach { it.session.endProfiling() }; recs.forEach { it.session.endProfiling() } }
        helper.shutdown()
        dets.forEach { it.session.close() }
        recs.forEach { it.session.close() }
    }

    private companion object {
        /**
         * Height of every recognition input in pixels.
         */
        const val IMG_H = 48

        /**
         * Full graph optimization with spinning threads disabled. The little-cores setup uses one
         * intra-op thread plus XNNPACK with two threads. The other setup uses two threads pinned
         * to FastCores.cores.
         */
        fun open(file: File, littleCores: Boolean) = OrtSession.SessionOptions().use { o ->
            o.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            if (Log.isLoggable("PpOcrProfile", Log.VERBOSE))
                o.enableProfiling(File(file.parentFile, "profile-" + file.nameWithoutExtension).absolutePath)
            o.addConfigEntry("session.intra_op.allow_spinning", "0")
            o.addConfigEntry("optimization.enable_gelu_approximation", "1")
            if (littleCores) {
                o.setIntraOpNumThreads(1)
                o.addXnnpack(mapOf("intra_op_num_threads" to "2"))
            } else {
                o.setIntraOpNumThreads(2)
                o.addConfigEntry(
                    "session.intra_op_thread_affinities",
                    listOf(FastCores.cores.joinToString(",") { (it + 1).toString() }).joinToString(";")
                )
            }
            OrtSessions.create(file.absolutePath, o, true)
        }
    }
}
