/*
 * Uses the `$hasPreferred` value fixed at construction: when it is true, showPicker is set to
 * true, and otherwise onChainIt runs directly.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState

class RuleEditorScreenLambda4(
    private val `$hasPreferred`: Boolean,
    private val `$onChainIt`: () -> Unit,
    private val `$showPicker`: MutableState<Boolean?>,
) : Function0<Unit> {
    override fun invoke() {
        if (this.`$hasPreferred`) {
            this.`$showPicker`.value = true
        } else {
            this.`$onChainIt`.invoke()
        }
    }
}
