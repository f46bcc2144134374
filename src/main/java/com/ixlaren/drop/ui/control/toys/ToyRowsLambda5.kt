package com.ixlaren.drop.ui.control.toys

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Calls KindRow again with the captured arguments. The i it is given is ignored.
 */
class ToyRowsLambda5(val icon: ImageVector, val title: String, val subtitle: String, val value: Float, val valueLabel: String, val onValueChange: (Any?) -> Unit, val onClick: () -> Unit, val modifier: Modifier, val enabled: Boolean, val accent: Long, val checked: Boolean, val highlighted: Boolean, val badge: String, val trailing: (ComposerImpl, Int) -> Unit, val changed: Int, val changed1: Int, val defaults: Int) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(compose: ComposerImpl, i: Int) {
        // Bit 1 is set on [changed] before it is passed on. [changed1] gets no bit added, and
        // [defaults] is passed unchanged.
        KindRow(icon, title, subtitle, value, valueLabel, onValueChange, onClick, modifier, enabled, accent, checked, highlighted, badge, trailing, compose, AnchoredGroupPath.updateChangedFlags(changed or 1), AnchoredGroupPath.updateChangedFlags(changed1), defaults)
    }

}
