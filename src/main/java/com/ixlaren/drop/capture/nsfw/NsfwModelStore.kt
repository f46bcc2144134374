/*
 * Keeps one model file present in a local directory and publishes its progress as a state flow.
 * The starting state is failed when the model has no download source, ready when the file already
 * exists, and missing otherwise. Callers suspend in ensure, which under a mutex either returns a
 * ready file or joins one shared download job. That job writes a partial file, checks its hash
 * when one is given, renames it into place and sets the final state.
 */
package com.ixlaren.drop.capture.nsfw

import android.util.Log
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NsfwModelStore(
  private val modelsDir: File,
  val model: NsfwModel,
) {
  private val download: NsfwModelSource.Download? = model.source as? NsfwModelSource.Download
  /**
   * With no download source the URL is empty, but ensure returns before the downloader is ever
   * used.
   */
  private val downloader = HttpDownloader(download?.url ?: "")
  private val target: File? = download?.let { File(modelsDir, it.file) }

  private val _state =
    MutableStateFlow(
      when {
        download == null -> ModelState.Failed("Desktop-only: export with scripts/export-nsfw-models.py (no Android download yet)")
        target?.isFile == true -> ModelState.Ready(target)
        else -> ModelState.Missing
      },
    )

  val state: StateFlow<ModelState> = _state.asStateFlow()
  /**
   * SupervisorJob keeps one failed download from cancelling the scope for later attempts.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val lock = Mutex()
  /**
   * Non-null only while a download runs; runDownload's finally block clears it under the same
   * lock.
   */
  private var inFlight: Deferred<File?>? = null

  // Returns the model file, downloading it first if needed; null if the model has no
  // download or the download failed (the reason is in [state]).
  suspend fun ensure(): File? {
    val source = download ?: return null
    val file = target ?: return null
    val job =
      lock.withLock {
        (_state.value as? ModelState.Ready)?.let { return it.file }
        inFlight ?: scope
          .async { runDownload(source, file) }
          .also { inFlight = it }
      }
    // Awaited outside the lock, so the download's finally block can take the lock to clear
    // inFlight.
    return job.await()
  }

  // Downloads into a ".partial" file, checks its SHA-256, then renames it to the target.
  private suspend fun runDownload(source: NsfwModelSource.Download, file: File): File? {
    _state.value = ModelState.Downloading(null)
    val partial = File(modelsDir, "${source.file}.partial")
    try {
      return try {
        modelsDir.mkdirs()
        downloader.download(partial) { done, total ->
          _state.value = ModelState.Downloading(if (total > 0) done.toFloat() / total else null)
        }
        // A blank hash skips verification.
        if (source.sha256.isNotBlank()) {
          val actual = sha256Hex(partial)
          if (!actual.equals(source.sha256, ignoreCase = true)) {
            throw IOException("${source.file}: sha256 mismatch (got $actual)")
          }
        }
        if (!partial.renameTo(file)) throw IOException("rename ${partial.name} -> ${file.name} failed")
        _state.value = ModelState.Ready(file)
        file
      } catch (e: Exception) {
        Log.w(TAG, "nsfw: ${source.file} download failed", e)
        // Drops any bytes left by the failed attempt.
        partial.delete()
        _state.value = ModelState.Failed(e.message ?: e.javaClass.simpleName)
        null
      }
    } finally {
      lock.withLock { inFlight = null }
    }
  }

  private fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buf = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val n = input.read(buf)
        if (n < 0) break
        digest.update(buf, 0, n)
      }
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  companion object {
    private const val TAG = "NsfwModelStore"
  }
}
