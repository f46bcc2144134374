/*
 * Remembers one replacement raster, the key it was drawn for and the size charged for it to a
 * shared budget. close hands that charge back and forgets both.
 */
package com.ixlaren.drop.effects

import android.graphics.Bitmap
import com.ixlaren.drop.core.model.ReplacementFont

internal class TextReplacementRasterCache : AutoCloseable {
    var key: Key? = null
    var image: Bitmap? = null
    /**
     * Passed as the old size in resize on close, so it must match what was last charged.
     */
    var reserved = 0                 // size last charged to ReplacementRasterBudget
    override fun close() {
        ReplacementRasterBudget.resize(reserved, 0)
        reserved = 0
        image = null; key = null
    }

    /**
     * Being a data class, equal text, font and dimensions make equal keys.
     */
    data class Key(
        val text: String, val font: ReplacementFont,
        val width: Int, val height: Int,
    )
}
