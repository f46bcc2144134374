package com.ixlaren.drop.effects

import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * Loads an image overlay's asset: an animated image becomes [OverlayImage.Anim], anything else a
 * cached [OverlayImage.Still]. Logs and returns null when the asset is missing or can't be decoded.
 */
internal class LockedLayerImageLoader(
    private val resolveAsset: suspend (String) -> String?,
    private val overlay: com.ixlaren.drop.core.model.EffectSpec.ImageOverlay,
    private val screenPx: Int,
) : suspend (kotlinx.coroutines.CoroutineScope) -> com.ixlaren.drop.effects.OverlayImage? {
    override suspend fun invoke(it: CoroutineScope): OverlayImage? {
                val path = resolveAsset(overlay.asset)
                val loaded = path?.let { p ->
                    // Animated assets bypass the still cache; stills are cached by path, modification
                    // time, length and screen size.
                    val stills = OverlayImageCache.stills
                    val kind = OverlayImageCache.Kind.IMAGE
                    val key = java.io.File(p).let { f -> OverlayImageCache.Key(p, f.lastModified(), f.length(), screenPx, kind) }
                    // The cache only ever holds stills put below, so a hit is always wrapped as a
                    // Still.
                    stills.get(key)?.let { OverlayImage.Still(it) } ?: run {
                        // A throwing decode becomes null and falls through to the sampled file
                        // decode.
                        val d = runCatching {
                            android.graphics.ImageDecoder.decodeDrawable(
                                android.graphics.ImageDecoder.createSource(java.io.File(p)),
                                com.ixlaren.drop.effects.SampleSizeListener(screenPx),
                            )
                        }.getOrNull()
                        // Animated drawables are never cached; every load decodes a new one.
                        when (d) {
                            is android.graphics.drawable.AnimatedImageDrawable ->
                                OverlayImage.Anim(d)
                            else -> {
                                // Take the decoded bitmap, or fall back to a sampled decode of the file.
                                val bmp = if (d is android.graphics.drawable.BitmapDrawable) d.bitmap
                                    else OverlayImageCache.decodeFileSampled(screenPx, p)
                                // A null bitmap caches nothing and makes the result null, which is
                                // logged below.
                                bmp?.let { stills.put(key, it); OverlayImage.Still(it) }
                            }
                        }
                    }
                }
                if (loaded == null) Log.w("DropEffects", "image asset missing/undecodable: ${overlay.asset}")
                return loaded
    }
}
