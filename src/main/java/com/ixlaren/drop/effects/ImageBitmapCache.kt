package com.ixlaren.drop.effects

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * One-slot [AndroidImageBitmap] cache: wraps the last bitmap drawn and
 * reuses that wrapper while the same bitmap instance is shown. Keyed by
 * bitmap identity, so a swap to another bitmap always rebuilds.
 */
class ImageBitmapCache {
  var bitmap: Bitmap? = null
  var image: ImageBitmap? = null

  fun of(source: Bitmap): ImageBitmap {
    // This compares identity, not equals, so an equal-content but distinct Bitmap still rebuilds.
    // Both fields are updated together.
    image?.let { image -> if (source === bitmap) return image }
    val built = source.asImageBitmap()
    bitmap = source
    image = built
    return built
  }
}
