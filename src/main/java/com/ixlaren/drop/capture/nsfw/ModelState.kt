package com.ixlaren.drop.capture.nsfw

import java.io.File

/** Where a downloadable model stands on this phone. */
sealed interface ModelState {
  data object Missing : ModelState

  /** [progress] is the fraction done, null while the size is unknown. */
  data class Downloading(val progress: Float?) : ModelState

  data class Ready(val file: File) : ModelState

  data class Failed(val reason: String) : ModelState
}
