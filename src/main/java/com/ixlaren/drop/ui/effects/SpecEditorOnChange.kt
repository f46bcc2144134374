/*
 * Maps a picked color onto one color field of an effect spec by a fixed integer code. Each code
 * names both the spec subtype and the field, so a caller must pass a spec of the subtype its code
 * expects. Nothing is stored back; the updated spec reaches the app only through the callback.
 */
package com.ixlaren.drop.ui.effects

import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.HexColor

/** Color-picker callback of the spec editor: [variant] selects which color field of [spec]
 *  receives the picked color before the updated spec is passed to [onChange]. */
class SpecEditorOnChange(
    val onChange: (EffectSpec) -> Unit,
    val spec: EffectSpec,
    val variant: Int,
) : (Any?) -> Unit {
    /**
     * The picked value must be a HexColor and the spec must match the variant's subtype, or a cast
     * throws ClassCastException and the callback never runs.
     */
    override fun invoke(p1: Any?) {
        // For example, variant 2 with a HypnoSpiral replaces secondaryColor while copy keeps
        // primaryColor and the other fields as they were.
        when (variant) {
            0 -> onChange((spec as EffectSpec.HypnoSpiral).copy(primaryColor = p1 as HexColor))
            1 -> onChange((spec as EffectSpec.WordRain).copy(color = p1 as HexColor))
            2 -> onChange((spec as EffectSpec.HypnoSpiral).copy(secondaryColor = p1 as HexColor))
            3 -> onChange((spec as EffectSpec.FlashCard).copy(textColor = p1 as HexColor))
            4 -> onChange((spec as EffectSpec.FlashCard).copy(bgColor = p1 as HexColor))
            5 -> onChange((spec as EffectSpec.HypnoRings).copy(primaryColor = p1 as HexColor))
            6 -> onChange((spec as EffectSpec.HypnoRings).copy(secondaryColor = p1 as HexColor))
            7 -> onChange((spec as EffectSpec.HypnoVortex).copy(primaryColor = p1 as HexColor))
            8 -> onChange((spec as EffectSpec.HypnoVortex).copy(secondaryColor = p1 as HexColor))
            9 -> onChange((spec as EffectSpec.HypnoPinwheel).copy(primaryColor = p1 as HexColor))
            10 -> onChange((spec as EffectSpec.HypnoPinwheel).copy(secondaryColor = p1 as HexColor))
            11 -> onChange((spec as EffectSpec.BlackBar).copy(color = p1 as HexColor))
            12 -> onChange((spec as EffectSpec.BlackBar).copy(textColor = p1 as HexColor))
            13 -> onChange((spec as EffectSpec.Locked).copy(bgColor = p1 as HexColor))
            14 -> onChange((spec as EffectSpec.Countdown).copy(bgColor = p1 as HexColor))
            15 -> onChange((spec as EffectSpec.TypeToUnlock).copy(textColor = p1 as HexColor))
            // Any variant outside 0 to 16, negatives included, falls to the DvdVideo background
            // branch below.
            16 -> onChange((spec as EffectSpec.TypeToUnlock).copy(bgColor = p1 as HexColor))
            else -> onChange((spec as EffectSpec.DvdVideo).copy(bgColor = p1 as HexColor))
        }
    }
}
