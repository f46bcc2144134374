package com.ixlaren.drop.effects

import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the lock icon: resolves the asset to a file path and returns its still bitmap, taken from
 * [OverlayImageCache.stills] or decoded sampled to the screen size and cached. Logs and returns null
 * when the asset is missing or can't be decoded.
 */
internal class LockedLayerIconLoader(
    private val resolveAsset: suspend (String) -> String?,
    private val name: String,
    private val screenPx: Int,
) : suspend (kotlinx.coroutines.CoroutineScope) -> android.graphics.Bitmap? {
    override suspend fun invoke(it: CoroutineScope): Bitmap? {
                val path = resolveAsset(name)
                // A null path skips the cache and yields null.
                val bmp = path?.let { p ->
                    val stills = OverlayImageCache.stills
                    val kind = OverlayImageCache.Kind.STILL
                    // Modification time and length in the key make a replaced file at the same
                    // path miss. screenPx keeps decodes of different sizes apart.
                    val key = java.io.File(p).let { f -> OverlayImageCache.Key(p, f.lastModified(), f.length(), screenPx, kind) }
                    // Only successful decodes are cached, so a failed one is retried on the next
                    // load.
                    stills.get(key) ?: OverlayImageCache.decodeFileSampled(screenPx, p)
                        ?.also { fresh -> stills.put(key, fresh) }
                }
                if (bmp == null) Log.w("DropEffects", "lock icon missing/undecodable: $name")
                return bmp
    }
}
