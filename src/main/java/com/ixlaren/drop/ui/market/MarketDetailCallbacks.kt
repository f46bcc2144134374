/*
 * Runs a busy-wrapped task on the market view model for one untyped argument, and the fixed
 * classId picks the branch. Both branches read the listing id from the shared detail state only
 * when the callback fires, so the task targets the listing shown at that moment.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.ui.control.ControlViewModel

class MarketDetailCallbacks(
    private val model: MarketViewModel,
    private val state: MutableState<MarketViewModel.DetailUi>,
    private val classId: Int
) : (Any) -> Unit {
    // classId 0 takes a name to report the listing with; any other value takes a completion callback
    override fun invoke(act: Any) {
        when (classId) {
            0 -> {
                // A non-String argument throws ClassCastException here.
                val name = act as String
                val id = state.value.id
                model.withBusy(
                    MarketViewModel.ReportTask(MarketRepository.MergeProfileListingTask(1, null, 3), model, id, name, null)
                )
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val run = act as (Boolean) -> Unit
                val id = state.value.id
                // If the model's own detail flow is already busy, the caller gets run(false) at
                // once and no task starts.
                if (model._detail.value.busy) {
                    run(false)
                } else {
                    model.withBusy(ControlViewModel.BlockTask(model, id, run, null, 2))
                }
            }
        }
    }
}
