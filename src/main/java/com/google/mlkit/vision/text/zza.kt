/*
 * Bundles many unrelated interface methods into one class whose integer classId selects the branch
 * taken in create and zza, while the other overrides behave the same for every id. A companion
 * holds one shared instance built with id 9, a binary search that matches dot-joined labels
 * against a sorted, newline-separated byte list, and a typeface builder that applies a weight and
 * italic flag. The pipeline overrides return fixed values and take no action, and then turns a
 * finished task into its Bundle or an IOException.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log

import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.ScrollFeedbackProviderCompat

import com.google.android.datatransport.runtime.dagger.internal.Factory
import com.google.android.gms.internal.mlkit_common.zzru
import com.google.android.gms.internal.mlkit_common.zzsr
import com.google.android.gms.internal.mlkit_vision_text_common.zzu
import com.google.android.gms.internal.mlkit_vision_text_common.zzuz
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.zzw
import com.google.android.libraries.vision.visionkit.pipeline.alt.zba
import com.google.android.libraries.vision.visionkit.pipeline.zbcz
import com.google.android.play.core.assetpacks.dd
import com.google.android.play.core.assetpacks.internal.`as`
import com.google.firebase.components.ComponentFactory
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.ixlaren.drop.ui.NavSlot
import com.ixlaren.drop.ui.shell.WallClockKt

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

import okhttp3.Request

/**
 * Only create and zza read classId; every other override returns the same value whatever id the
 * instance was built with.
 */
class zza(@JvmField val classId: Int) : ScrollFeedbackProviderCompat.ScrollFeedbackProviderImpl, Factory<Any>,
    Continuation<Bundle, Bundle>, zba, `as`, ComponentFactory<Any>, zzu {

    companion object {
        /**
         * Shared instance built with classId 9, so create and zza take their else branches.
         */
        @JvmField
        val zza = com.google.mlkit.vision.text.zza(9)

        /**
         * Binary search over a newline-separated list of suffixes for the labels
         * starting at [labelIndex]; returns the matching line or null.
         */
        @JvmStatic
        fun binarySearch(bytes: ByteArray, labels: Array<ByteArray>, labelIndex: Int): String? {
            // low and high are byte offsets, not line numbers; the search needs lines sorted by
            // unsigned byte value, with every line, including the last, ending in '\n'.
            var high = bytes.size
            var low = 0
            while (low < high) {
                // Step back from the midpoint to the newline before the current line.
                var mid = (low + high) / 2
                // Reaching -1 means the midpoint fell inside the first line, so lineStart becomes
                // 0.
                while (mid > -1 && bytes[mid] != '\n'.code.toByte()) {
                    mid--
                }
                val lineStart = mid + 1
                var end = 1
                var lineEnd: Int
                // The scan begins one byte past lineStart and stops only at a newline, so a final
                // line without '\n' runs past the end of the array.
                while (true) {
                    lineEnd = lineStart + end
                    if (bytes[lineEnd] == '\n'.code.toByte()) {
                        break
                    }
                    end++
                }
                val suffixLength = lineEnd - lineStart
                var currentLabelIndex = labelIndex
                var expectDot = false
                var currentLabelByteIndex = 0
                var byteIndex = 0
                var compareResult: Int
                // Compares the labels from labelIndex, joined by dots, against the line as
                // unsigned bytes; after a dot the byte index restarts at -1 so the following
                // increment brings it to 0.
                while (true) {
                    val labelByte: Int
                    if (expectDot) {
                        labelByte = '.'.code
                        expectDot = false
                    } else {
                        labelByte = labels[currentLabelIndex][currentLabelByteIndex].toInt() and 0xff
                    }
                    compareResult = labelByte - (bytes[lineStart + byteIndex].toInt() and 0xff)
                    if (compareResult != 0) {
                        break
                    }
                    byteIndex++
                    currentLabelByteIndex++
                    if (byteIndex == suffixLength) {
                        break
                    }
                    if (labels[currentLabelIndex].size != currentLabelByteIndex) {
                        continue
                    }
                    if (currentLabelIndex == labels.size - 1) {
                        break
                    }
                    currentLabelIndex++
                    currentLabelByteIndex = -1
                    expectDot = true
                }
                // A positive result means the labels sort after this line, so the search moves
                // right past lineEnd; a negative result falls through to shrink high.
                if (compareResult >= 0) {
                    if (compareResult > 0) {
                        low = lineEnd + 1
                        continue
                    }
                    // Example: labels ["co","uk"] against line "co.uk" consume all 5 line bytes,
                    // leaving 0 line bytes and 0 label bytes, so the line is returned; against
                    // line "co" 2 label bytes remain, so the search moves right.
                    val publicSuffixBytesLeft = suffixLength - byteIndex
                    var labelBytesLeft = labels[currentLabelIndex].size - currentLabelByteIndex
                    currentLabelIndex++
                    val labelCount = labels.size
                    while (currentLabelIndex < labelCount) {
                        labelBytesLeft += labels[currentLabelIndex].size
                        currentLabelIndex++
                    }
                    // Equal leftovers mean an exact match, more label bytes mean the key sorts
                    // later, and fewer fall through to searching the left half.
                    if (labelBytesLeft >= publicSuffixBytesLeft) {
                        if (labelBytesLeft <= publicSuffixBytesLeft) {
                            return String(bytes, lineStart, suffixLength, StandardCharsets.UTF_8)
                        }
                        low = lineEnd + 1
                        continue
                    }
                }
                // mid is the newline just before the current line, or -1, so the line just
                // compared is left out of the next range.
                high = mid
            }
            return null
        }

        @JvmStatic
        fun createAndroidTypefaceApi28(str: String?, fontWeight: FontWeight, style: Int): Typeface {
            // Only regular weight, style 0 and no family name take the shortcut to the default
            // typeface.
            if (style == 0 && fontWeight == FontWeight.Normal) {
                if (str == null || str.length == 0) {
                    return Typeface.DEFAULT
                }
            }
            val typeface = if (str == null) Typeface.DEFAULT else Typeface.create(str, 0)
            // The weight comes from the FontWeight value, and the face is italic only when style
            // is 1.
            return Typeface.create(typeface, fontWeight.weight, style == 1)
        }
    }

    /**
     * These pipeline overrides return constants (true, or handle 1) or do nothing, whatever
     * arguments are passed.
     */
    override fun stop(pipeline: Long): Boolean {
        return true
    }

    override fun a(): Any {
        return dd()
    }

    override fun close(pipeline: Long, frameManager: Long, releaseCallback: Long, isolationCallback: Long, resultsCallback: Long) {
    }

    /**
     * Both branches call builder.get with the same class first; id 12 returns a NavSlot, and every
     * other id runs the cache step and returns a new instance with id 1.
     */
    override fun create(builder: Request.Builder): Any {
        when (classId) {
            12 -> {
                builder.get(MlKitContext::class.java)
                return NavSlot(1)
            }
            else -> {
                builder.get(MlKitContext::class.java)
                val lock = WallClockKt::class.java
                // The inner block locks the same class object again, which Kotlin monitors allow
                // without deadlock because they are reentrant.
                synchronized(lock) {
                    // Both required builder properties are always set here.
                    val flags = (1 or 2).toByte()
                    if (flags.toInt() != 3) {
                        val missing = StringBuilder()
                        if ((flags.toInt() and 1) == 0) {
                            missing.append(" enableFirelog")
                        }
                        if ((flags.toInt() and 2) == 0) {
                            missing.append(" firelogEventType")
                        }
                        throw IllegalStateException("Missing required properties:" + missing.toString())
                    }
                    val key = zzru()
                    synchronized(lock) {
                        // The shared cache is created lazily under the lock, so concurrent callers
                        // cannot create two.
                        if (WallClockKt.sharedCache == null) {
                            WallClockKt.sharedCache = zzsr(0)
                        }
                        // The value looked up for the new key is not used.
                        WallClockKt.sharedCache.get(key)
                    }
                }
                return com.google.mlkit.vision.text.zza(1)
            }
        }
    }

    override fun get(): Any {
        // Each call creates a new single-thread executor rather than reusing one.
        return com.google.android.gms.tasks.zzu(2, Executors.newSingleThreadExecutor())
    }

    override fun initialize(config: ByteArray, frameManager: Long, releaseCallback: Long, isolationCallback: Long, resultsCallback: Long, flags: Long): Long {
        return 1L
    }

    override fun initializeFrameBufferReleaseCallback(frameManager: Long): Long {
        return 1L
    }

    override fun initializeFrameManager(): Long {
        return 1L
    }

    override fun initializeIsolationCallback(): Long {
        return 1L
    }

    override fun initializeResultsCallback(): Long {
        return 1L
    }

    override fun onScrollLimit(inputDeviceId: Int, source: Int, axis: Int, isStart: Boolean) {
    }

    override fun onScrollProgress(inputDeviceId: Int, source: Int, axis: Int, deltaInPixels: Int) {
    }

    override fun process(pipeline: Long, timestamp: Long, frameId: Long, data: ByteArray, width: Int, height: Int, rotation: Int, format: Int): ByteArray {
        return zbcz.zbc().zbl()
    }

    override fun processBitmap(pipeline: Long, timestamp: Long, bitmap: Bitmap, width: Int, height: Int, rotation: Int, format: Int): ByteArray {
        return zbcz.zbc().zbl()
    }

    override fun processYuvFrame(pipeline: Long, timestamp: Long, yBuffer: ByteBuffer, uBuffer: ByteBuffer, vBuffer: ByteBuffer, width: Int, height: Int, yStride: Int, uvStride: Int, uvPixelStride: Int, rotation: Int): ByteArray {
        return zbcz.zbc().zbl()
    }

    override fun start(pipeline: Long) {
    }

    override fun waitUntilIdle(pipeline: Long) {
    }

    override fun zba() {
    }

    override fun zza(value: Any?): Any? {
        when (classId) {
            // Id 0 wraps the value in a TextBlock, and other ids call zza on it as a Line; a value
            // of the wrong type throws ClassCastException.
            0 -> return Text.TextBlock(value as zzuz)
            else -> return (value as Text.Line).zza()
        }
    }

    @Throws(IOException::class)
    override fun then(task: zzw<Bundle>): Bundle {
        // A successful task returns its result unchanged.
        if (task.isSuccessful) {
            return task.result
        }
        // Level 3 is Log.DEBUG, so the message is written only when that tag allows debug logging.
        if (Log.isLoggable("Rpc", 3)) {
            Log.d("Rpc", "Error making request: " + task.exception)
        }
        // The task's exception becomes the cause, so callers still see the original failure.
        throw IOException("SERVICE_NOT_AVAILABLE", task.exception)
    }
}
