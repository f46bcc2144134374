/*
 * Turns one edited control value into a new EffectSpec for a further set of effects, with its own
 * kind numbering that starts again at 0. invoke casts spec to the subtype the kind expects, copies
 * it with the single edited field replaced, and passes the result to onChange. Kind numbers are
 * local to this class, so kind 1 here edits TunnelVision feather, while kind 1 in
 * EffectSpecUpdater edits Locked allowExit. The spec is fixed at construction, so each call starts
 * from that snapshot.
 */
package com.ixlaren.drop.ui.effects

import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.EffectSpec.DoubleVision
import com.ixlaren.drop.core.model.EffectSpec.Heartbeat
import com.ixlaren.drop.core.model.EffectSpec.HypnoSpiral
import com.ixlaren.drop.core.model.EffectSpec.ImageOverlay
import com.ixlaren.drop.core.model.EffectSpec.TunnelVision
import com.ixlaren.drop.core.model.EffectSpec.WordRain

/**
 * Applies an edited control value to the field of [spec] selected by [kind]
 * and passes the updated spec to [onChange].
 */
class OverlaySpecUpdater(
    val onChange: (EffectSpec) -> Unit,
    val spec: EffectSpec,
    val kind: Int,
) : (Any?) -> Unit {

    /**
     * If spec or value has the wrong type, the branch throws ClassCastException before onChange
     * runs; no branch ignores an unexpected value.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val spiral = (spec as HypnoSpiral).copy(speed = value as Float)
                onChange(spiral)
            }
            1 -> {
                val vision = (spec as TunnelVision).copy(feather = value as Float)
                onChange(vision)
            }
            2 -> {
                // The Int is an index into TUNNEL_FOCUS_KEYS, and the key found there is stored,
                // not the index.
                val vision = (spec as TunnelVision).copy(focus = TUNNEL_FOCUS_KEYS[value as Int])
                onChange(vision)
            }
            3 -> {
                val vision = (spec as TunnelVision).copy(tint = value as String)
                onChange(vision)
            }
            4 -> {
                val vision = (spec as TunnelVision).copy(caption = value as String)
                onChange(vision)
            }
            5 -> {
                val vision = (spec as DoubleVision).copy(offset = value as Float)
                onChange(vision)
            }
            6 -> {
                val vision = (spec as DoubleVision).copy(speed = value as Float)
                onChange(vision)
            }
            7 -> {
                val overlay = (spec as ImageOverlay).copy(pulse = value as Boolean)
                onChange(overlay)
            }
            8 -> {
                val vision = (spec as DoubleVision).copy(opacity = value as Float)
                onChange(vision)
            }
            9 -> {
                // The words arrive as one raw String and are stored without splitting, unlike the
                // TypeToUnlock phrases.
                val rain = (spec as WordRain).copy(words = value as String)
                onChange(rain)
            }
            10 -> {
                // The selected position is mapped through FLASH_FONT_KEYS, so font holds a key
                // rather than the index.
                val rain = (spec as WordRain).copy(font = FLASH_FONT_KEYS[value as Int])
                onChange(rain)
            }
            11 -> {
                val rain = (spec as WordRain).copy(speed = value as Float)
                onChange(rain)
            }
            12 -> {
                val rain = (spec as WordRain).copy(density = value as Float)
                onChange(rain)
            }
            13 -> {
                val rain = (spec as WordRain).copy(fontSize = value as Float)
                onChange(rain)
            }
            14 -> {
                val heartbeat = (spec as Heartbeat).copy(bpm = value as Float)
                onChange(heartbeat)
            }
            15 -> {
                val heartbeat = (spec as Heartbeat).copy(intensity = value as Float)
                onChange(heartbeat)
            }
            16 -> {
                val heartbeat = (spec as Heartbeat).copy(vignette = value as Float)
                onChange(heartbeat)
            }
            else -> {
                // Kind 17, and every number outside 0 to 16, falls through to here and sets
                // Heartbeat shake.
                val heartbeat = (spec as Heartbeat).copy(shake = value as Float)
                onChange(heartbeat)
            }
        }
    }
}
