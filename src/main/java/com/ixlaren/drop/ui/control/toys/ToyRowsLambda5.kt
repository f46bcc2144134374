/*
 * Renders a KindRow from a fixed set of captured arguments each time it is invoked with a composer
 * and flags, so the same row can be drawn again with identical values. The accent is held as a
 * Long and rebuilt into a Color from its unsigned bits, and both callbacks are cast back to their
 * typed forms before the call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ixlaren.drop.ui.control.toys

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

class ToyRowsLambda5(val icon: ImageVector, val title: String, val subtitle: String, val value: Float, val valueLabel: String, val onValueChange: (Any?) -> Unit, val onClick: () -> Unit, val modifier: Modifier, val enabled: Boolean, val accent: Long, val checked: Boolean, val highlighted: Boolean, val badge: String, val trailing: (Composer, Int) -> Unit, val changed: Int, val changed1: Int, val defaults: Int) : Function2<Composer, Int, Unit> {

    override fun invoke(compose: Composer, i: Int) {
        @Suppress("UNCHECKED_CAST")
        val row: @Composable () -> Unit = {
            KindRow(icon, title, subtitle, value, valueLabel, onValueChange as (Float) -> Unit, onClick, modifier, enabled, Color(accent.toULong()), checked, highlighted, badge, trailing as @Composable () -> Unit)
        }
        // The composable lambda is called as a plain function of composer and flags, with the
        // lowest bit of changed set before updateChangedFlags adjusts it.
        @Suppress("UNCHECKED_CAST")
        (row as (Composer, Int) -> Unit)(compose, updateChangedFlags(changed or 1))
    }

}
