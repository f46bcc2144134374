package com.ixlaren.drop.capture.nsfw

/** Where a model's weights come from. */
sealed interface NsfwModelSource {
  val file: String

  /** Fetched from [url] into the models folder; [size] in bytes, a blank [sha256] skips the check. */
  data class Download(val url: String, override val file: String, val size: Long, val sha256: String) : NsfwModelSource

  /** Made on a desktop by [script]; nothing to download on the phone. */
  data class Script(override val file: String, val script: String) : NsfwModelSource

  /** Not shipped, for [why]; [url] says where it could come from, if anywhere. */
  data class Unavailable(override val file: String, val why: String, val url: String) : NsfwModelSource
}

fun unavailable(file: String, why: String, url: String): NsfwModelSource = NsfwModelSource.Unavailable(file, why, url)
