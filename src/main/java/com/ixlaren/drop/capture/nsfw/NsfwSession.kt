package com.ixlaren.drop.capture.nsfw

import ai.onnxruntime.OrtSession
import ai.onnxruntime.providers.NNAPIFlags

import android.util.Log

import com.ixlaren.drop.capture.OrtSessions

import java.io.File
import java.util.EnumSet

/** Whether the model's input dimensions are symbolic and get pinned to the run's size. */
val NsfwModel.symbolicSize: Boolean
    get() = this == NsfwModel.NUDENET_320N

object NsfwSession {
    /**
     * Stands up one session on NNAPI, XNNPACK or plain CPU threads. With an accelerator the
     * intra-op pool is a single thread; XNNPACK gets the thread count instead.
     */
    @JvmStatic
    fun build(
        model: NsfwModel, file: File, nnapi: Boolean, xnnpack: Boolean, threads: Int,
        w: Int, h: Int
    ): OrtSession = OrtSession.SessionOptions().use { options ->
        options.setIntraOpNumThreads(
                if (!xnnpack && !nnapi) threads
                else 1
        )
        // The session pool is one thread here, so XNNPACK receives the thread count through its
        // own option.
        if (xnnpack) options.addXnnpack(mapOf("intra_op_num_threads" to threads.toString()))
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)

        // Idle threads sleep instead of spinning.
        options.addConfigEntry("session.intra_op.allow_spinning", "0")

        // Pin the dims the model leaves symbolic.
        if (model.symbolicSize) {
            // These names must match the symbolic dimensions declared in the model. Only NUDENET
            // declares them.
            options.setSymbolicDimensionValue("batch", 1)
            options.setSymbolicDimensionValue("height", h.toLong())
            options.setSymbolicDimensionValue("width", w.toLong())
        }

        // USE_FP16 lets NNAPI compute float32 models in half precision.
        if (nnapi) options.addNnapi(EnumSet.of(NNAPIFlags.USE_FP16))
        Log.i(
                "OrtNsfwDetector",
                "nsfw: loading model from $file at ${w}x$h (${if (nnapi) "nnapi" else if (xnnpack) "xnnpack" else "cpu"})"
        )
        OrtSessions.create(file.absolutePath, options, !nnapi)
    }
}
