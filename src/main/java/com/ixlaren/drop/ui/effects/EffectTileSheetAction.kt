/*
 * Turns a button press on one of several sheets into one of four actions, chosen by kind. The
 * constructors fill six untyped slots, and invoke casts each slot back to the type its branch
 * expects. A caller must therefore put values in the slots in the order and types the chosen kind
 * reads, or the cast fails at click time rather than at construction.
 */
package com.ixlaren.drop.ui.effects

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.data.MediaAssets
import com.ixlaren.drop.market.ShareFilter
import com.ixlaren.drop.market.SharePick
import com.ixlaren.drop.online.DropApiCallBlock
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.DropAppActions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Callbacks shared by several sheets; [kind] selects which one runs.
 */
class EffectTileSheetAction : () -> Unit {
    /**
     * Branch selector: 0 tests an effect, 1 applies a share filter, 2 submits four text values,
     * and any other value launches an API call block.
     */
    @JvmField
    val kind: Int

    /**
     * Its meaning depends on kind. In kinds 1 and 2 it holds the dismiss callback, which runs
     * after the main callback.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    @JvmField
    val third: Any?

    @JvmField
    val fourth: Any?

    @JvmField
    val fifth: State<*>

    @JvmField
    val sixth: State<*>

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: State<*>, sixth: State<*>, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
    }

    /**
     * Puts onDone in first and callback in second, the slots where kinds 1 and 2 read the dismiss
     * and apply/submit callbacks.
     */
    constructor(
        callback: Function<*>,
        onDone: () -> Unit,
        state: MutableState<*>,
        value: Any?,
        state1: MutableState<*>,
        state2: MutableState<*>,
        kind: Int,
    ) {
        this.kind = kind
        second = callback
        first = onDone
        third = state
        fourth = value
        fifth = state1
        sixth = state2
    }

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke() {
        when (kind) {
            0 -> testEffect(first as () -> Unit, second as PickableEffect, third as DropAppActions, fourth as Context, fifth, sixth)
            1 -> {
                val onApply = second as (ShareFilter) -> Unit
                val dismiss = first as () -> Unit
                val pick = fourth as SharePick
                // A selection that covers everything means "no filter".
                val ruleIds = (third as State<*>).value as Set<String>
                // Example: if pick.ruleIds holds 5 ids and 5 are selected, ruleSet is null; if 3
                // are selected, that 3-id set is passed on. Only the sizes are compared.
                val ruleSet = if (ruleIds.size == pick.ruleIds.size) null else ruleIds
                val manual = fifth.value as Set<String>
                val manualSet = if (manual.size == pick.manual.size) null else manual
                val sets = sixth.value as Set<String>
                // The same size rule as above for sets, with the condition written the other way
                // round.
                val setSet = if (sets.size != pick.sets.size) sets else null
                onApply(ShareFilter(ruleSet, manualSet, setSet))
                dismiss()
            }
            2 -> {
                val onSubmit = second as (String, String, String, String) -> Unit
                val dismiss = first as () -> Unit
                onSubmit(
                    (third as State<*>).value as String,
                    (fourth as State<*>).value as String,
                    fifth.value as String,
                    sixth.value as String,
                )
                // Dismiss runs only after onSubmit returns, so if onSubmit throws, the sheet stays
                // open.
                dismiss()
            }
            else -> {
                val scope = first as CoroutineScope
                val assets = second as MediaAssets
                val pair = third as Pair<*, *>
                val state = fourth as MutableState<*>
                val state1 = fifth as MutableState<*>
                val state2 = sixth as MutableState<*>
                // The coroutine runs in the caller's scope, so cancelling that scope cancels the
                // call. invoke returns without waiting for it.
                scope.launch(block = DropApiCallBlock(assets, pair, state, state1, state2, null, 17))
            }
        }
    }
}
