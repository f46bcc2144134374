package com.ixlaren.drop.effects

import android.graphics.drawable.Drawable
import android.os.Handler

import androidx.compose.runtime.ParcelableSnapshotMutableIntState

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bridges an animated drawable to Compose. Invalidations bump a state counter that the drawer
 * reads, and frame scheduling goes through the handler.
 */
class ImageOverlayCallback(
    private val placingTiles: AtomicBoolean,
    private val animTick: ParcelableSnapshotMutableIntState,
    private val handler: Handler
) : Drawable.Callback {
    override fun invalidateDrawable(drawable: Drawable) {
        // Frame invalidation drives the redraw by touching a state read
        // while drawing. Invalidations raised by our own tiling draw loop
        // are swallowed, so placing tiles never counts as a new frame.
        if (!placingTiles.get()) {
            animTick.intValue = animTick.intValue + 1
        }
    }

    override fun scheduleDrawable(drawable: Drawable, runnable: Runnable, time: Long) {
        // The drawable is passed as the token, so later removal by token finds its pending frames.
        handler.postAtTime(runnable, drawable, time)
    }

    override fun unscheduleDrawable(drawable: Drawable, runnable: Runnable) {
        handler.removeCallbacks(runnable, drawable)
    }
}
