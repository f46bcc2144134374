package com.ixlaren.drop.effects

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.ixlaren.drop.core.model.EffectSpec.WordRain

/**
 * Recompose block for [WordRainLayer]: re-invokes it with the captured spec and state.
 */
internal class WordRainLayerLambda(
    private val rain: WordRain,
    private val state: androidx.compose.runtime.State<*>,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Bit 1 forces the restarted call to run with the captured spec and state rather than
        // being skipped.
        WordRainLayer(rain, state, p1, updateChangedFlags(changed or 1))
    }
}
