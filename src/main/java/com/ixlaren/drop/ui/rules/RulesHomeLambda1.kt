/*
 * Adapts a MutableIntState into an (Int) -> Unit callback: invoke writes its argument into
 * intValue. Each of the three id branches does the same write, so any id behaves identically.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableIntState

class RulesHomeLambda1 : Function1<Int, Unit> {
    val `$id$class`: Int
    val `$triggerPickerOpen$delegate`: MutableIntState

    constructor(`$id`: Int, `$triggerPickerOpen$delegate`: MutableIntState) {
        this.`$id$class` = `$id`
        this.`$triggerPickerOpen$delegate` = `$triggerPickerOpen$delegate`
    }

    override fun invoke(it: Int) {
        when (this.`$id$class`) {
            0 -> {
                this.`$triggerPickerOpen$delegate`.intValue = it
            }
            1 -> {
                this.`$triggerPickerOpen$delegate`.intValue = it
            }
            else -> {
                this.`$triggerPickerOpen$delegate`.intValue = it
            }
        }
    }
}
