package com.ixlaren.drop.capture.nsfw

import com.ixlaren.drop.capture.nsfw.accel.AccelStatus
import com.ixlaren.drop.capture.nsfw.accel.AccelVerdicts
import com.ixlaren.drop.capture.nsfw.accel.NsfwAccel

import java.io.File
import java.util.ArrayList
import java.util.HashSet

import kotlinx.coroutines.CoroutineScope

/**
 * The backend and reusable input for one model at one size, with the accelerator contenders
 * tried beside it.
 */
class NsfwRunner(
    val width: Int, val height: Int, val model: File,
    val scope: CoroutineScope, backendFactory: () -> NsfwBackend,
    val contenders: () -> List<String>, val build: suspend (String) -> NsfwBackend?
) : AutoCloseable {
    val lock = Any()
    var closed = false
    var checked = false
    var testing = false
    var passes = 0
    var pending = 0

    /** What each accelerator contender has measured so far. */
    class Trial(val backend: NsfwBackend) {
        val ms = ArrayList<Long>()
        var alike = 0
        var broken = false
    }

    /**
     * Declared before `input` so the `input` initializer can close it when creating the input
     * fails. Properties initialize in declaration order.
     */
    var backend: NsfwBackend = backendFactory()

    /** If the input cannot be created, the backend is closed before the failure propagates. */
    val input: NsfwInput = try {
        NsfwInput(width, height)
    } catch (e: Exception) {
        backend.close()
        throw e
    }

    var names: List<String> = emptyList()

    val tested = HashSet<String>()

    /** Contenders still awaiting a verdict; closed with the runner. */
    val ready = ArrayList<Trial>()

    val cpuMs = ArrayList<Long>()

    /** Settles a contender's verdict and closes its backend. */
    private fun discard(c: Trial) {
        AccelVerdicts.settled(model, c.backend.name)
        c.backend.close()
    }

    /** Ends a pending accelerator trial for this model and settles the running backend's verdict. */
    private fun restoreIdle() {
        // The trial entry and the Idle report only apply while a contender test is underway.
        if (testing) {
            AccelVerdicts.trials.remove(model.path)
            NsfwAccel.report(AccelStatus.Idle)
        }
        AccelVerdicts.settled(model, backend.name)
    }

    /** Closes the remaining contenders, the running backend and the input. */
    override fun close() {
        // Drain under the lock; the backends are closed outside it.
        val retiring = synchronized(lock) { closed = true; val drained = ready.toList(); ready.clear(); drained }
        // Each contender's verdict is settled before its backend closes.
        retiring.forEach(::discard)
        // Runs before `backend.close()` because it still reads the running backend's name.
        restoreIdle()
        backend.close()
        input.close()
    }

    /**
     * With an even count the upper middle is taken: 10, 20, 30, 40 gives 30.
     */
    companion object {
        /** The middle of the sorted timings, or 0 when there are none. */
        @JvmStatic
        fun median(list: ArrayList<Long>): Long =
            if (list.isEmpty()) 0L else list.sorted()[list.size / 2]
    }
}
