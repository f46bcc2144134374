package com.ixlaren.drop.ui.effects

import com.ixlaren.drop.core.model.EffectSpec

/**
 * Slider callback for an image overlay: copies the current [overflow] with the
 * side picked by [classId] set to the new value and passes the updated overlay on.
 */
class ImageOverlayOverflowEdit(
    val function: (Any?) -> Unit,
    private val spec: EffectSpec,
    private val overflow: EffectSpec.Overflow,
    private val classId: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        // A non-Float value throws ClassCastException.
        val v = p1 as Float
        // 0 edits top, 1 left, 2 right; any other value edits bottom.
        return when (classId) {
            // spec must be an ImageOverlay. The other three sides come from overflow, not from
            // spec.
            0 -> function((spec as EffectSpec.ImageOverlay).copy(overflow = overflow.copy(top = v)))
            1 -> function((spec as EffectSpec.ImageOverlay).copy(overflow = overflow.copy(left = v)))
            2 -> function((spec as EffectSpec.ImageOverlay).copy(overflow = overflow.copy(right = v)))
            else -> function((spec as EffectSpec.ImageOverlay).copy(overflow = overflow.copy(bottom = v)))
        }
    }
}
