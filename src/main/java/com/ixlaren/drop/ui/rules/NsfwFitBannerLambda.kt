/*
 * When invoked, re-runs a composable with its stored value, modifier and callback: StarPicker for
 * kind 1 and NsfwFitBanner for any other kind, each with fixed changed flags.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.market.StarPicker

// Restart callback shared by NsfwFitBanner and StarPicker; kind 1 restarts StarPicker.
internal class NsfwFitBannerLambda(
    private val modifier: Modifier,
    private val callback: (Any?) -> Unit,
    changed: Int,
    private val value: Int,
    private val kind: Int,
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {
    /**
     * Reorders the arguments and fixes kind at 1, so instances built here always restart
     * StarPicker.
     */
    constructor(value: Int, callback: (Any?) -> Unit, modifier: Modifier, changed: Int) :
        this(modifier, callback, changed, value, 1)

    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            1 -> StarPicker(value, updateChangedFlags(0b00110001), composer, modifier, callback)
            else -> NsfwFitBanner(updateChangedFlags(0b0111), value, composer, modifier, callback)
        }
    }
}
