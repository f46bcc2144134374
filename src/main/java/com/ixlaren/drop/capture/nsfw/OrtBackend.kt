package com.ixlaren.drop.capture.nsfw

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtSession

/** The classifier through an ONNX Runtime session; [name] says which provider it runs on. */
class OrtBackend(private val name: String, val session: OrtSession) : NsfwBackend {
  private val inputName = session.inputNames.first()

  override fun getName(): String = name

  /** Runs the model over [input]'s pixels and hands [block] the first output while it is open. */
  override fun run(input: NsfwInput, block: Function1<*, *>): Any? {
    // The input tensor wraps the direct buffer, so the pixels are copied into it first.
    input.buffer.clear()
    input.buffer.put(input.pixels)
    input.buffer.rewind()
    return session.run(mapOf(inputName to input.tensor)).use { result ->
      val out = result[0] as OnnxTensor
      @Suppress("UNCHECKED_CAST")
      (block as (NsfwOutput) -> Any?)(NsfwOutput(out.floatBuffer, out.info.shape))
    }
  }

  override fun close() = session.close()
}
