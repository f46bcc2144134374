/*
 * Turns one edited value into an updated effect: an integer selector picks both the EffectSpec
 * subtype and the field, and invoke casts the stored spec and the incoming value, copies the spec
 * with that one field changed, and hands the copy to function. The spec is fixed at construction,
 * so every call copies from that same original and earlier edits do not build up. The selector
 * must match the spec's actual subtype, or the cast fails.
 */
package com.ixlaren.drop.ui.effects

import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.HexColor

/**
 * Editor callback: applies a changed field value to [spec], the field being
 * picked by [classId], and passes the updated effect on.
 */
class EffectFieldEdit(
    val function: (Any?) -> Unit,
    private val spec: EffectSpec,
    private val classId: Int,
) : (Any?) -> Unit {

    /**
     * A classId that does not match the subtype, or a value of the wrong type, throws
     * ClassCastException before function runs; any classId outside 0 to 28, negatives included,
     * falls to the Locked case.
     */
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> function((spec as EffectSpec.FlashCard).copy(text = p1 as String))
            1 -> function((spec as EffectSpec.Heartbeat).copy(enabled = p1 as Boolean))
            2 -> function((spec as EffectSpec.Heartbeat).copy(strength = p1 as Float))
            3 -> function((spec as EffectSpec.StrobeClear).copy(frequency = p1 as Float))
            4 -> function((spec as EffectSpec.StrobeClear).copy(invert = p1 as Boolean))
            // The message is cut to its first 500 characters, so a 600-character string keeps only
            // 500.
            5 -> function((spec as EffectSpec.ScreenShutdown).copy(message = (p1 as String).take(500)))
            // p1 is an Int used to look up the font key in FLASH_FONT_KEYS, not the key itself.
            6 -> function((spec as EffectSpec.FlashCard).copy(fontKey = FLASH_FONT_KEYS[p1 as Int]))
            7 -> function((spec as EffectSpec.FlashCard).copy(fontSize = p1 as Float))
            // True clears the colour to null, and false sets it to white "#ffffff".
            8 -> function((spec as EffectSpec.FlashCard).copy(colorHex = if (p1 as Boolean) null else HexColor("#ffffff")))
            // A null value skips the call entirely, so no update is passed on.
            9 -> (p1 as Long?)?.let { function((spec as EffectSpec.FlashCard).copy(durationMs = it)) }
            10 -> function((spec as EffectSpec.HypnoSpiral).copy(speed = p1 as Float))
            11 -> function((spec as EffectSpec.HypnoRings).copy(innerRadius = p1 as Float))
            12 -> function((spec as EffectSpec.HypnoRings).copy(outerRadius = p1 as Float))
            13 -> function((spec as EffectSpec.HypnoRings).copy(speed = p1 as Float))
            14 -> function((spec as EffectSpec.HypnoRings).copy(reverse = p1 as Boolean))
            15 -> function((spec as EffectSpec.HypnoVortex).copy(twist = p1 as Float))
            16 -> function((spec as EffectSpec.HypnoVortex).copy(zoom = p1 as Float))
            17 -> function((spec as EffectSpec.HypnoVortex).copy(fade = p1 as Float))
            18 -> function((spec as EffectSpec.HypnoVortex).copy(pulse = p1 as Float))
            19 -> function((spec as EffectSpec.HypnoVortex).copy(clockwise = p1 as Boolean))
            20 -> function((spec as EffectSpec.HypnoSpiral).copy(width = p1 as Float))
            21 -> function((spec as EffectSpec.HypnoPinwheel).copy(blades = p1 as Float))
            22 -> function((spec as EffectSpec.HypnoPinwheel).copy(spin = p1 as Float))
            23 -> function((spec as EffectSpec.HypnoPinwheel).copy(taper = p1 as Float))
            24 -> function((spec as EffectSpec.HypnoPinwheel).copy(glow = p1 as Float))
            25 -> function((spec as EffectSpec.HypnoPinwheel).copy(softness = p1 as Float))
            26 -> function((spec as EffectSpec.BlackBar).copy(height = p1 as Float))
            // Clear's durationMs takes a Float, while FlashCard's at case 9 takes a Long.
            27 -> function((spec as EffectSpec.Clear).copy(durationMs = p1 as Float))
            28 -> function((spec as EffectSpec.ImageOverlay).copy(src = p1 as String))
            else -> function((spec as EffectSpec.Locked).copy(message = p1 as String))
        }
    }
}
