package com.ixlaren.drop.capture.nsfw

import android.util.Log

import com.ixlaren.drop.capture.nsfw.accel.NsfwAccel

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** The runners for one model, by size, with the accelerated ones built beside them. */
class NsfwRunners(
    val model: NsfwModel, val processing: String,
    val scope: CoroutineScope, val open: (NsfwModel) -> File?
) : AutoCloseable {
    val runners = HashMap<Any, NsfwRunner>()

    val accel = HashMap<Any, NsfwRunner>()

    val building = HashSet<Any>()

    /** Under a lock: a build adopting after `close` closes back, instead of leaking. */
    val built = HashMap<Triple<Any, Any, Any>, NsfwRunner>()
    var closed = false

    var passes = 0
    var failures = 0

    /**
     * Build an accelerated runner for `(model,w,h)` and adopt it under `key`. A refused build is
     * logged and leaves nothing behind.
     */
    internal suspend fun buildAccelerated(name: String, file: File, w: Int, h: Int, key: Triple<Any, Any, Any>) {
        val adapter = try {
            // The wrapping runner has no contenders and no builder, so it never starts trials of
            // its own.
            NsfwAccel.build(name, model, file, w, h)?.let { backend ->
                NsfwRunner(
                        w, h, file, scope, { backend }, contenders = { emptyList() }, build = { null },
                )
            }
        } catch (e: Exception) {
            Log.w("OrtNsfwDetector", "nsfw: $name at ${w}x$h refused", e)
            null
        }

        adapter?.let {
            // Checking `closed` under the same lock as `close` means the runner either lands in
            // `built` before it is drained or is closed here.
            synchronized(built) {
                if (closed) it.close()
                else built[key] = it
            }
        }
    }

    override fun close() {
        synchronized(built) {
            closed = true
            for (runner in built.values) {
                runner.close()
            }
            built.clear()
        }
        (runners.values + accel.values).forEach { it.close() }
        runners.clear()
        accel.clear()
    }
}
