package com.ixlaren.drop.ui.components

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

/**
 * Calls DropSelect again with the captured arguments and the composer it is given.
 */
internal class KitKtLambda5(
    private val selected: String,
    private val label: String,
    private val options: List<*>,
    private val onSelect: (Any?) -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val content: (Any?, Any?, Any?) -> Unit,
    private val changed: Int,
    private val changedDefault: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        val composer = first as ComposerImpl
        second as Int
        // The lowest bit is always set, whatever the captured changed mask holds.
        val flags = AnchoredGroupPath.updateChangedFlags(changed or 1)
        DropSelect(selected, label, options, onSelect, modifier, enabled, content, composer, flags, changedDefault)
    }
}
