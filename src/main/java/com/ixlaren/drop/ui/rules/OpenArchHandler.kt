/*
 * Wraps the rule editor's shared state in a one-argument function: each call passes every held
 * value, plus the Arch it is given, to `RuleEditorScreen$openArch`. This lets one instance handle
 * repeated picks.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.rules.editor.Arch

class OpenArchHandler internal constructor(
    private val `$effectNames`: List<String>,
    private val `$setNames`: List<String>,
    private val `$manual`: Boolean,
    private val `$initial`: Rule?,
    private val `$arch`: MutableState<Arch?>,
    private val `$draft`: MutableState<Rule?>,
    private val `$catalog`: List<String>,
    private val `$picking`: MutableState<Boolean>,
) : Function1<Arch, Unit> {
    /**
     * The MutableState fields are shared with the screen, so whatever openArch writes to them
     * shows there.
     */
    override fun invoke(arch: Arch) {
        `RuleEditorScreen$openArch`(
            this.`$effectNames`,
            this.`$setNames`,
            this.`$manual`,
            this.`$initial`,
            this.`$arch`,
            this.`$draft`,
            this.`$catalog`,
            this.`$picking`,
            arch,
        )
    }
}
