package com.ixlaren.drop.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import com.ixlaren.drop.core.model.GlitchImageSpec
import java.io.File
import kotlin.math.roundToInt

/**
 * Decoded image bitmaps for the `glitch_image` effect, held in a small
 * byte-budgeted LRU. Built-in images are keyed by their asset key,
 * user images by file path + mtime + size.
 */
object GlitchImageCache {
  // At most 16 bitmaps or 64 MB; user images are decoded at most 1024 px a side.
  val cache = ByteBudgetLru<Bitmap>(
    maxEntries = 16,
    maxBytes = 64L * 1024 * 1024,
    sizeOf = { it.width.toLong() * it.height * 4 },
  )

  /**
   * Returns null when resolveFile yields no path or decoding throws; the cache is consulted before
   * any asset or file is opened.
   */
  suspend fun resolve(
    context: Context,
    key: String,
    resolveFile: suspend (String) -> String?,
  ): Bitmap? {
    // Built-in patterns are fixed bundled assets, so the plain key is
    // enough. A failed resolve is never cached — only a successful
    // decode is stored.
    if (key in GlitchImageSpec.DEFAULT_IMAGES) {
      cache.get(key)?.let { return it }
      return runCatching {
        // The asset name is the key's last '/' segment, or the whole key without one; "a/b" opens
        // "glitch/b.png".
        context.assets.open("glitch/${key.substringAfterLast('/', missingDelimiterValue = key)}.png")
          .use { BitmapFactory.decodeStream(it) }
      }.getOrNull()
        ?.also { cache.put(key, it) }
    }
    // User imports use a file path whose content can be replaced in
    // place, so the key is versioned by the file's mtime + size and a
    // replaced file decodes fresh.
    val path = resolveFile(key) ?: return null
    val file = File(path)
    val fileKey = "$path:${file.lastModified()}:${file.length()}"
    cache.get(fileKey)?.let { return it }
    return runCatching {
      ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
        // Downscale so the longer side is at most 1024 px, decoded as a software bitmap.
        val scale = minOf(1f, 1024f / maxOf(info.size.width, info.size.height))
        // Example: 4000×3000 gives scale 0.256 and a 1024×768 target, while smaller images keep
        // scale 1. coerceAtLeast(1) stops a very thin image rounding to zero.
        decoder.setTargetSize(
          (info.size.width * scale).roundToInt().coerceAtLeast(1),
          (info.size.height * scale).roundToInt().coerceAtLeast(1),
        )
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
      }
    }.getOrNull()
      ?.also { cache.put(fileKey, it) }
  }
}
