package com.ixlaren.drop.capture.nsfw

import ai.onnxruntime.OrtEnvironment
import kotlinx.coroutines.CoroutineScope

/**
 * Merged suspend lambda run off the main thread; [classId] picks the body. 7: what ONNX Runtime
 * offers on this phone, its version and execution providers, for the about page.
 */
class NsfwRunner2(val arity: Int, val captured: Any?, val classId: Int) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? = when (classId) {
    7 -> "ONNX Runtime ${OrtEnvironment.getEnvironment().version} · " +
      OrtEnvironment.getAvailableProviders().joinToString(", ") { it.name.lowercase() }
    else -> throw IllegalArgumentException("no body $classId")
  }
}
