/*
 * Lazily builds a single PpOcr from the model store once its models are ready, then keeps
 * returning it. If building throws, failed is set and later calls return null without retrying.
 * While models are absent, each call may start preparation when the backoff time has passed.
 */
package com.ixlaren.drop.capture.ocr

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.launch

/** Лінивий кеш PpOcr-сесій. */
internal class PpReader(private val models: OcrModelStore?, private val dictionary: () -> List<Char>) : AutoCloseable {
    private var ocr: PpOcr? = null
    private var failed = false

    /**
     * Null, поки моделі не готові або сесії не вдалося створити. Якщо моделей
     * ще немає, з урахуванням backoff запускає їх підготовку.
     */
    fun get(): PpOcr? {
        ocr?.let { return it }
        val m = models
        if (m != null && !failed) {
            val models = m.ready.value
            if (models != null) {
                try {
                    ocr = PpOcr(models.det, models.rec, dictionary())
                } catch (e: Exception) {
                    failed = true
                    Log.w("MlKitOcrDetector", "ppocr: sessions failed, ML Kit reads", e)
                    return null
                }
                return ocr
            }
            if (m.ready.value == null) {
                val backoff = m.backoff
                val now = SystemClock.elapsedRealtime()
                val due = synchronized(backoff) { now >= backoff.nextAtMs }
                // The busy flag's compare-and-set stops a second caller from launching ensure
                // while the flag is true.
                if (due && m.busy.compareAndSet(false, true)) m.scope.launch { m.ensure() }
            }
        }
        return null
    }

    override fun close() {
        // Releases the sessions; a later get builds a fresh PpOcr.
        ocr?.close()
        ocr = null
    }
}
