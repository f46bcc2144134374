/*
 * Click action that stores the effect's name in the shared selection state. Every kind does the
 * same, and a later selection overwrites an earlier one.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.ui.effects.PickableEffect

class SelectEffectAction(
    private val effect: PickableEffect,
    private val selected: MutableState<String?>,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> selected.value = effect.name
            1 -> selected.value = effect.name
            else -> selected.value = effect.name
        }
    }
}
