package com.ixlaren.drop.effects

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Matrix
import android.graphics.RuntimeShader
import android.graphics.Shader

import androidx.compose.ui.geometry.Rect

import com.ixlaren.drop.core.capture.DetectionFrame

/** Binds a capture [Bitmap] as the shader's `content` input, cropped to the
 *  content rect and scaled to fill the output. The crop and its BitmapShader
 *  are reused while the frame and rect stay the same. */
class ContentShaderInput(val shader: RuntimeShader) {
    // Holds the last frame/rect key and the crop made for it.
    val crops = RegionKey()
    var cropped: Bitmap? = null
    val matrix = Matrix()
    var crop: Bitmap? = null
    var content: BitmapShader? = null
    /**
     * A size of -1 never equals a real draw size, so the first bind always sets the matrix.
     */
    var width = -1f
    var height = -1f

    /** Make the shader ready to draw against [frame] cropped to [rect] and scaled to
     *  [width] x [height], or return false if there is no usable frame/rect.
     */
    fun bind(frame: DetectionFrame?, rect: Rect?, width: Float, height: Float): Boolean {
        // Without a frame and rect this stays null, so bind returns false.
        var crop: Bitmap? = null
        if (frame != null && rect != null) {
            // A crop is made only when the frame or rect changes; otherwise the cached crop is
            // reused.
            if (crops.changed(frame, rect)) {
                val bitmapRect = frame.bitmapRectFor(rect)
                if (bitmapRect != null) {
                    try {
                        crop = Bitmap.createBitmap(frame.bitmap, bitmapRect.left, bitmapRect.top, bitmapRect.width, bitmapRect.height)
                    } catch (e: IllegalArgumentException) {
                        // An invalid crop leaves no bitmap cached for this key.
                    }
                }
                // Null is stored on failure, so the previous key's crop is never reused for the
                // new key.
                cropped = crop
            }
            crop = cropped
        }
        // A recycled bitmap cannot be sampled, so it counts as no content.
        if (crop == null || crop.isRecycled) return false
        var content = content
        // Compared by identity, so a new crop always gets a new shader.
        if (crop !== this.crop || content == null) {
            content = BitmapShader(crop, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            this.content = content
            this.crop = crop
            this.width = -1f // force matrix below
        }
        if (width != this.width || height != this.height) {
            // Stretches the crop to fill the output, e.g. a 200x100 crop drawn at 800x400 scales
            // by 4 and 4.
            matrix.setScale(width / crop.width, height / crop.height)
            content.setLocalMatrix(matrix)
            // Set only when the crop or the size changes, so an unchanged frame skips this work.
            shader.setInputShader("content", content)
            this.width = width
            this.height = height
        }
        return true
    }
}

/** The frame and rect a crop was last made for; [changed] records the new pair. */
class RegionKey {
    var frame: DetectionFrame? = null
    var rect: Rect? = null

    fun changed(frame: DetectionFrame, rect: Rect): Boolean {
        if (frame === this.frame && rect == this.rect) return false
        this.frame = frame
        this.rect = rect
        return true
    }
}
