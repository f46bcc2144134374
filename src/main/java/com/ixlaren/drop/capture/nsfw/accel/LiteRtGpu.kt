package com.ixlaren.drop.capture.nsfw.accel

import android.util.Log
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.Environment
import com.ixlaren.drop.capture.nsfw.NsfwBackend
import com.ixlaren.drop.capture.nsfw.NsfwInput
import com.ixlaren.drop.capture.nsfw.NsfwOutput
import java.nio.FloatBuffer

/**
 * The classifier through the GPU delegate of LiteRT, where [NsfwAccel] finds
 * one.
 */
internal object LiteRtGpu {

    /**
     * One model compiled for the GPU, with the input and output buffers it
     * reads and writes.
     */
    class Backend(
        private val model: CompiledModel,
        private val attrs: Int,
    ) : NsfwBackend {

        private val inputs = model.createInputBuffers()
        private val outputs = model.createOutputBuffers()

        override val name = "litert-gpu"

        override fun <T> run(input: NsfwInput, block: (NsfwOutput) -> T): T {
            // Only the first input and the first output buffer are used.
            inputs[0].writeFloat(input.pixels)
            model.run(inputs, outputs)
            val data = outputs[0].readFloat()
            val buffer = FloatBuffer.wrap(data)
            // The shape is [1, attrs, data.size / attrs]; with attrs 4 and 12 floats it is [1, 4,
            // 3]. Any remainder of the division is dropped.
            return block(NsfwOutput(buffer, longArrayOf(1, attrs.toLong(), (data.size / attrs).toLong())))
        }

        /**
         * The buffers are closed before the model that created them.
         */
        override fun close() {
            (inputs + outputs).forEach { it.close() }
            model.close()
        }
    }

    /** Built once, on first use, and kept for the life of the process. */
    val env by lazy { Environment.create() }

    /**
     * Whether this device will run the classifier on its GPU. Asked once.
     */
    val available by lazy {
        // A missing runtime or a failed query counts as no GPU. Being lazy, the answer is never
        // asked again.
        runCatching { Accelerator.GPU in env.getAvailableAccelerators() }
            .onFailure { Log.i("OrtNsfwDetector", "accel: litert gpu runtime not found", it) }
            .getOrDefault(false)
    }
}
