package com.ixlaren.drop.capture.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import java.io.File
import java.security.MessageDigest

/**
 * Times a set of bitmap shapes through an OCR call and reports, per shape,
 * the time of every round and the recognized text.
 */
object OcrProbe {
    private const val ROUNDS = 5

    /** Hex SHA-256 of the contents of [file]. */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Java's %02x treats a Byte as unsigned, so each byte gives exactly two digits and the
        // result is always 64 hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * [process] runs the recognizer on one bitmap and returns its text.
     * Variants are interleaved round-robin so any warm-up or drift hits each
     * variant equally.
     */
    suspend fun run(bitmap: Bitmap, process: suspend (Bitmap) -> String): String {
        val w = bitmap.width
        val h = bitmap.height
        val strip = 160
        // Centres the strip vertically: with h = 1000, mid = 420 and rows 420..579 are used. This
        // needs h >= strip, and the half-size copy needs w and h of at least 2.
        val mid = (h - strip) / 2
        // The second strip starts at row 176, so the stacked canvas is 336 rows tall.
        val secondStripY = strip + 16

        // The top strip and the middle strip stacked on one white canvas, 16px apart.
        val positioned = Bitmap.createBitmap(w, secondStripY + strip, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(bitmap, Rect(0, 0, w, strip), Rect(0, 0, w, strip), null)
            canvas.drawBitmap(bitmap, Rect(0, mid, w, mid + strip), Rect(0, secondStripY, w, secondStripY + strip), null)
        }
        val half = Bitmap.createScaledBitmap(bitmap, w / 2, h / 2, true)

        // The middle strip drawn at the top of a white canvas of width w and
        // height targetH.
        fun padded(targetH: Int): Bitmap = Bitmap.createBitmap(w, targetH, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(bitmap, Rect(0, mid, w, mid + strip), Rect(0, 0, w, strip), null)
        }

        // Insertion order fixes both the timing order and the report order. When w == h the two
        // padded keys are equal, so only one padded entry remains.
        val variants = linkedMapOf(
            "full ${w}x$h" to bitmap,
            "strip ${w}x$strip" to Bitmap.createBitmap(bitmap, 0, mid, w, strip),
            "strip padded ${w}x$h" to padded(h),
            "strip padded ${w}x$w" to padded(w),
            "two strips ${w}x${positioned.height}" to positioned,
            "half ${w / 2}x${h / 2}" to half,
        )
        val times = variants.keys.associateWith { mutableListOf<Long>() }
        val texts = HashMap<String, String>()
        repeat(ROUNDS) {
            for ((name, b) in variants) {
                val t0 = SystemClock.elapsedRealtime()
                // Only the last round's text is kept for each variant.
                texts[name] = process(b)
                // elapsedRealtime is monotonic and in milliseconds, so very fast calls can record
                // 0.
                times.getValue(name).add(SystemClock.elapsedRealtime() - t0)
            }
        }
        return "ocr probe: " + variants.keys.joinToString("; ") { name ->
            val l = times.getValue(name)
            "$name: ${l.joinToString("/")}ms (min ${l.min()}) -> \"${texts.getValue(name).replace('\n', ' ')}\""
        }
    }
}
