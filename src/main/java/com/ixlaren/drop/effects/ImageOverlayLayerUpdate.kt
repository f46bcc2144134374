/*
 * Calls the ImageOverlayLayer composable again with the stored overlay, function and flags, in the
 * shape of a Compose recompose callback that takes a Composer and an int. The flags are ORed with
 * 1 and passed through AnchoredGroupPath.updateChangedFlags before the call. Every kind branch
 * does the same thing, so the tag does not change what is composed.
 */
package com.ixlaren.drop.effects

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer

import com.ixlaren.drop.core.model.EffectSpec

class ImageOverlayLayerUpdate(
    private val overlay: EffectSpec.ImageOverlay,
    private val function: Function2<Any?, Any?, Any?>,
    private val flags: Int,
    private val kind: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composerArg: Any?, changed: Any?): Any {
        val composer = composerArg as Composer
        changed as Int
        when (kind) {
            0 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)
                ImageOverlayLayer(overlay, function, composer, updateChangedFlags)
                return Unit
            }
            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)
                ImageOverlayLayer(overlay, function, composer, updateChangedFlags)
                return Unit
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)
                ImageOverlayLayer(overlay, function, composer, updateChangedFlags)
                return Unit
            }
        }
    }
}
