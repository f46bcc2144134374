package com.ixlaren.drop.ui.components

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

/**
 * Calls DropTextField again with the captured arguments, forwarding changedDefault unchanged.
 */
internal class KitKtLambda8(
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val modifier: Modifier,
    private val label: String,
    private val placeholder: String,
    private val lines: Int,
    private val enabled: Boolean,
    private val readOnly: Boolean,
    private val isError: Boolean,
    private val changed: Int,
    private val changedDefault: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        val composer = first as ComposerImpl
        second as Int
        // The lowest bit is always set; the captured changed mask keeps its other bits.
        val flags = AnchoredGroupPath.updateChangedFlags(changed or 1)
        DropTextField(
            value, onValueChange, modifier, label, placeholder, lines,
            enabled, readOnly, isError, composer, flags, changedDefault,
        )
    }
}
