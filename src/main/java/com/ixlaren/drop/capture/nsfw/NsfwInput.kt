/*
 * Builds one three-channel float input for ONNX Runtime: a pixel array, a direct float buffer of
 * equal length, and a tensor over that buffer.
 */
package com.ixlaren.drop.capture.nsfw

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class NsfwInput(
  val width: Int,
  val height: Int,
) : AutoCloseable {
  // Tensor of shape [1, 3, height, width] over a direct native-order buffer.
  val pixels = FloatArray(3 * width * height)
  /**
   * Four bytes per float, so the buffer holds exactly pixels.size floats.
   */
  val buffer: FloatBuffer =
    ByteBuffer.allocateDirect(pixels.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
  val tensor: OnnxTensor =
    OnnxTensor.createTensor(
      OrtEnvironment.getEnvironment(),
      buffer,
      longArrayOf(1, 3, height.toLong(), width.toLong()),
    )

  override fun close() = tensor.close()
}
