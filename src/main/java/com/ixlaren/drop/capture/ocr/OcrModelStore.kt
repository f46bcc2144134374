package com.ixlaren.drop.capture.ocr

import android.os.SystemClock
import android.util.Log
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.ixlaren.drop.capture.nsfw.HttpDownloader
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The two OCR weights files. They are downloaded into [dir] and kept only once their SHA-256
 * matches the expected one.
 */
class OcrModelStore(private val dir: File) {

  class Weights(
    val url: String,
    val file: String,
    val sha256: String,
  )

  data class Models(val det: File, val rec: File)

  /** An ML Kit script recognizer a scan loop runs; [engine] is null where ML Kit can't run. */
  enum class Profile {
    LATIN;

    fun engine(): TextRecognizer? = runCatching { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }.getOrNull()
  }

  val profiles: List<Profile> = Profile.entries

  /**
   * Seeded from what is already on disk when the store is built.
   */
  private val _ready = MutableStateFlow(models())

  /** Both model files once present on disk, else null. */
  val ready: StateFlow<Models?> = _ready.asStateFlow()
  internal val busy = AtomicBoolean(false)
  internal val backoff = Backoff().apply { nextAtMs = Long.MIN_VALUE }
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * Fetches whichever of the two files is missing; [ready] then holds both. A failure puts the
   * next try off by the [backoff]. Clears [busy] however it ends.
   */
  fun ensure() {
    try {
      MODELS.forEach(::fetch)
      _ready.value = models()
      synchronized(backoff) { backoff.reset() }
    } catch (e: Exception) {
      Log.w("MlKitOcrDetector", "ppocr: weights download failed", e)
      synchronized(backoff) { backoff.failed(SystemClock.elapsedRealtime()) }
    } finally {
      busy.set(false)
    }
  }

  private fun fetch(w: Weights) {
    val dest = File(dir, w.file)
    // A file already at its final name is kept as is; its hash is not checked again.
    if (dest.isFile) return
    dir.mkdirs()
    val part = File(dir, "${w.file}.partial") // Downloaded aside, renamed into place only once its hash matches.
    try {
      HttpDownloader(w.url).download(part) { _, _ -> }
      val got = OcrProbe.sha256(part)
      // Throwing here skips the rename, so a file with the wrong hash never reaches the name that
      // models() looks for.
      if (got != w.sha256) throw IOException("${w.file}: SHA-256 $got, expected ${w.sha256}")
      if (!part.renameTo(dest)) throw IOException("rename ${part.name} failed")
    } finally {
      // After a successful rename this deletes nothing; on any failure it removes the partial
      // file, so the next fetch starts from scratch.
      part.delete()
    }
  }

  /**
   * Null unless both files are present; one file alone does not count.
   */
  fun models(): Models? {
    val det = File(dir, DET.file)
    val rec = File(dir, REC.file)
    return if (det.isFile && rec.isFile) Models(det, rec) else null
  }

  companion object {
    val DET = Weights(
      "https://huggingface.co/PaddlePaddle/PP-OCRv6_tiny_det_onnx/resolve/2ba1506c0380b8f0b03dd142459aac66d4421f6c/inference.onnx",
      "ppocr_v6_tiny_det.onnx",
      "193bab7a04fca699a6c82e6abb5b81bdb28177f0abd4062552b04908dafb19f8",
    )
    val REC = Weights(
      "https://huggingface.co/PaddlePaddle/PP-OCRv6_tiny_rec_onnx/resolve/2612ab37152ae0a677521bae4e1e3d4fb4cf7c30/inference.onnx",
      "ppocr_v6_tiny_rec.onnx",
      "9ef676d6ed3c88256a2d92c640c44f25b0c40947e111b14b8be8f594091563e6",
    )
    val MODELS = listOf(DET, REC)
  }
}
