package com.ixlaren.drop.effects

import android.content.Context
import android.graphics.Bitmap
import com.ixlaren.drop.core.model.GlitchImageSpec

// An entry that no longer resolves or fails to decode is simply
// skipped, so the image set adapts rather than the effect failing.
suspend fun loadGlitchImages(
  p: GlitchImageSpec,
  context: Context,
  resolveAsset: suspend (String) -> String?,
): List<Bitmap> = buildList {
  // Order follows p.assets, and each key goes through the cache, so reloading reuses decoded
  // bitmaps.
  for (key in p.assets) {
    GlitchImageCache.resolve(context, key, resolveAsset)?.let(::add)
  }
}
