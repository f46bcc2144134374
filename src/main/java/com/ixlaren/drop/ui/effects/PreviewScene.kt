package com.ixlaren.drop.ui.effects

import android.graphics.Bitmap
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
}
