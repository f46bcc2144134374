/*
 * Closes the picker and then opens the Set arch. invoke writes false to the shared showPicker
 * state before forwarding the held editor state to `RuleEditorScreen$openArch`. Unlike
 * OpenArchHandler, which takes the arch as an argument, this always passes the fixed Arch.Set.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.rules.editor.Arch

class RuleEditorScreenLambda37 internal constructor(
    private val `$showPicker`: MutableState<Boolean>,
    private val `$effectNames`: List<String>,
    private val `$setNames`: List<String>,
    private val `$manual`: Boolean,
    private val `$initial`: Rule?,
    private val `$arch`: MutableState<Arch?>,
    private val `$draft`: MutableState<Rule?>,
    private val `$catalog`: List<String>,
    private val `$picking`: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        this.`$showPicker`.value = false
        `RuleEditorScreen$openArch`(
            this.`$effectNames`,
            this.`$setNames`,
            this.`$manual`,
            this.`$initial`,
            this.`$arch`,
            this.`$draft`,
            this.`$catalog`,
            this.`$picking`,
            Arch.Set,
        )
    }
}
