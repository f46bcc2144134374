/*
 * Loads an overlay's asset bitmap on the IO dispatcher into a produceState value, skipping the
 * load when a bitmap is already supplied or the asset is blank. loaded turns true once a load
 * finishes, even if resolveAsset returns null.
 */
package com.ixlaren.drop.effects

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

import com.ixlaren.drop.core.model.EffectSpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Bitmap?>.loadImageOverlayIcon(
    own: Bitmap?,
    overlay: EffectSpec.ImageOverlay,
    resolveAsset: Function2<EffectSpec.ImageOverlay, Int, Bitmap?>,
    targetPx: Int,
    loaded: MutableState<Boolean>
) {
    // Nothing to load when an own bitmap is given or no asset is set.
    if (own != null) return
    if (overlay.asset.isBlank()) return
    value = withContext(Dispatchers.IO) {
        resolveAsset(overlay, targetPx)
    }
    loaded.value = true
}
