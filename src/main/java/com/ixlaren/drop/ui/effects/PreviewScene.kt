package com.ixlaren.drop.ui.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache

/**
 * Process-wide cache for the bundled preview photo and the preview crops, so neither is
 * decoded more than once per process.
 */
internal object PreviewScene {
    /** The bundled street photo; `null` until loaded or if it couldn't be read. */
    @Volatile
    var photo: Bitmap? = null

    /** Small, bounded cache of preview crops. */
    val crops: LruCache<Any, Any?> = LruCache(4)

    /** The bundled street photo, or `null` if it can't be read. */
    fun load(context: Context): Bitmap? = synchronized(PreviewScene) {
        // Decoding runs under the lock, so concurrent callers decode at most once. A failed or
        // null decode is never cached, so the next call tries again.
        PreviewScene.photo ?: runCatching {
            context.assets.open("preview/street.jpg").use { BitmapFactory.decodeStream(it) }
        }.onFailure { Log.w("DropEffects", "preview photo unreadable", it) }.getOrNull()
            ?.also { PreviewScene.photo = it }
    }
}
