/*
 * Turns one edited value from an effect editor control into a new EffectSpec. The object holds the
 * callback, the spec it was built from and an integer kind, and invoke picks the branch for that
 * kind. Each branch casts spec to the one subtype it expects and casts value to the control's
 * type. It then builds a replacement spec, either through copy or through the constructor, and
 * hands it to onChange. Because spec is fixed at construction, repeated calls on one instance each
 * start from that same snapshot, so edits only add up if the caller builds a new updater with each
 * updated spec.
 */
package com.ixlaren.drop.ui.effects

import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.EffectSpec.Blur
import com.ixlaren.drop.core.model.EffectSpec.ChromaticAberration
import com.ixlaren.drop.core.model.EffectSpec.Countdown
import com.ixlaren.drop.core.model.EffectSpec.DvdVideo
import com.ixlaren.drop.core.model.EffectSpec.Glitch
import com.ixlaren.drop.core.model.EffectSpec.ImageOverlay
import com.ixlaren.drop.core.model.EffectSpec.Locked
import com.ixlaren.drop.core.model.EffectSpec.Pixelate
import com.ixlaren.drop.core.model.EffectSpec.RedactedBar
import com.ixlaren.drop.core.model.EffectSpec.Scramble
import com.ixlaren.drop.core.model.EffectSpec.ScreenNoise
import com.ixlaren.drop.core.model.EffectSpec.TunnelVision
import com.ixlaren.drop.core.model.EffectSpec.TypeToUnlock
import com.ixlaren.drop.core.model.EffectSpec.Vhs
import com.ixlaren.drop.core.model.EffectSpec.VideoOverlay

/**
 * Applies an edited control value to the field of [spec] selected by [kind]
 * and passes the updated spec to [onChange].
 */
class EffectSpecUpdater(
    val onChange: (EffectSpec) -> Unit,
    val spec: EffectSpec,
    val kind: Int,
) : (Any?) -> Unit {

    /**
     * If spec is not the subtype the kind expects, or value is not the expected type, the branch
     * throws ClassCastException and onChange is not called. For example, a null or a Double cast
     * as a Float throws.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val locked = (spec as Locked).copy(dimScreen = value as Boolean)
                onChange(locked)
            }
            1 -> {
                val locked = (spec as Locked).copy(allowExit = value as Boolean)
                onChange(locked)
            }
            2 -> {
                val text = value as String
                // A blank entry clears the pin.
                val locked = (spec as Locked).copy(pin = if (text.isBlank()) null else text)
                // Only blank text becomes null; non-blank text is kept untrimmed, so " 12 " is
                // stored with its spaces.
                onChange(locked)
            }
            3 -> {
                val speed = (spec as ChromaticAberration).speed
                // The constructor is called by position with strength first and speed second,
                // matching branch 4, so changing the argument order would write the value into the
                // other field.
                onChange(ChromaticAberration(value as Float, speed))
            }
            4 -> {
                val strength = (spec as ChromaticAberration).strength
                onChange(ChromaticAberration(strength, value as Float))
            }
            5 -> {
                val scanlines = (spec as Vhs).scanlines
                // Positional as well: intensity first, scanlines second, as branch 6 shows.
                onChange(Vhs(value as Float, scanlines))
            }
            6 -> {
                val intensity = (spec as Vhs).intensity
                onChange(Vhs(intensity, value as Float))
            }
            7 -> {
                val speed = (spec as Scramble).speed
                // Positional: the edited value fills blockSize and the stored speed is kept,
                // following the argument order in branch 9.
                onChange(Scramble(value as Float, speed))
            }
            8 -> {
                val overlay = (spec as ImageOverlay).copy(scale = value as Float)
                onChange(overlay)
            }
            9 -> {
                val blockSize = (spec as Scramble).blockSize
                onChange(Scramble(blockSize, value as Float))
            }
            10 -> {
                val countdown = (spec as Countdown).copy(label = value as String)
                onChange(countdown)
            }
            11 -> {
                val countdown = (spec as Countdown).copy(blink = value as Boolean)
                onChange(countdown)
            }
            12 -> {
                val text = value as String
                // One phrase per non-empty line; an empty result keeps the current phrases.
                val phrases = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                val unlock = spec as TypeToUnlock
                onChange(unlock.copy(phrases = if (phrases.isEmpty()) unlock.phrases else phrases))
            }
            13 -> {
                val unlock = (spec as TypeToUnlock).copy(textSize = value as Float)
                onChange(unlock)
            }
            14 -> {
                val video = (spec as DvdVideo).copy(srcUri = value as String)
                onChange(video)
            }
            15 -> {
                val video = (spec as DvdVideo).copy(speed = value as Float)
                onChange(video)
            }
            16 -> {
                val video = (spec as DvdVideo).copy(size = value as Float)
                onChange(video)
            }
            17 -> {
                // The Int is a position in IMAGE_FIT_KEYS, and the key found at that position, not
                // the index itself, is stored in fit.
                val overlay = (spec as ImageOverlay).copy(fit = IMAGE_FIT_KEYS[value as Int])
                onChange(overlay)
            }
            18 -> {
                // The cast only checks the type; the new bar is built from the string alone rather
                // than copied from spec.
                spec as RedactedBar
                onChange(RedactedBar(value as String))
            }
            19 -> {
                spec as Pixelate
                onChange(Pixelate(value as Float))
            }
            20 -> {
                spec as Blur
                onChange(Blur(value as Float))
            }
            21 -> {
                val speed = (spec as Glitch).speed
                // Positional: intensity first, speed second.
                onChange(Glitch(value as Float, speed))
            }
            22 -> {
                val intensity = (spec as Glitch).intensity
                onChange(Glitch(intensity, value as Float))
            }
            23 -> {
                val noise = (spec as ScreenNoise).copy(strength = value as Float)
                onChange(noise)
            }
            24 -> {
                val noise = (spec as ScreenNoise).copy(scale = value as Float)
                onChange(noise)
            }
            25 -> {
                val overlay = (spec as ImageOverlay).copy(opacity = value as Float)
                onChange(overlay)
            }
            26 -> {
                val noise = (spec as ScreenNoise).copy(speed = value as Float)
                onChange(noise)
            }
            27 -> {
                val overlay = (spec as VideoOverlay).copy(srcUri = value as String)
                onChange(overlay)
            }
            28 -> {
                val overlay = (spec as VideoOverlay).copy(opacity = value as Float)
                onChange(overlay)
            }
            else -> {
                // Any kind outside 0 to 28 lands here and sets the TunnelVision radius.
                val vision = (spec as TunnelVision).copy(radius = value as Float)
                onChange(vision)
            }
        }
    }
}
