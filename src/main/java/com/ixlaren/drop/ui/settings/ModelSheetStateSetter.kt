/*
 * Writes the incoming value into one shared state in a form chosen by kind; kind 5 instead reads
 * the state into a settings copy, and kind 6 reads it to add list items. Every kind but 5 returns
 * Unit, and a value of the wrong type fails its cast.
 */
package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import com.ixlaren.drop.core.data.SettingsRepository
import kotlin.math.roundToInt

/**
 * Callbacks that write into a single [MutableState]; [kind] selects which one.
 */
class ModelSheetStateSetter(
    val kind: Int,
    val state: MutableState<Any?>,
) : (Any?) -> Any? {
    override operator fun invoke(value: Any?): Any? {
        when (kind) {
            2 -> {
                val size = value as IntSize
                state.value = Size(size.width.toFloat(), size.height.toFloat())
            }
            3 -> state.value = value as Int
            // Does not write state: returns a copy of the settings with displayName taken from
            // state.
            5 -> return (value as SettingsRepository.Settings).copy(displayName = state.value as String)
            6 -> {
                val content = value as LazyListScope
                val size = (state.value as List<*>).size
                // Adds one lazy item per element of the list held in state.
                content.items(size, null, { null }, composableLambdaInstance(-1636265549, true, AboutPageItemContent(state)))
            }
            // Rounds to the nearest multiple of ten.
            7 -> state.value = ((value as Float) / 10).roundToInt() * 10L
            8 -> {
                val text = value as String
                // Text longer than 64 characters is dropped, leaving the previous value in place.
                if (text.length <= 64) {
                    state.value = text
                }
            }
            else -> state.value = value as String
        }
        return Unit
    }
}
