package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.data.Presets

/**
 * The phrase sheet's remove action: drops [phrase] from a copy of the current phrase list,
 * refusing when it would leave no phrase at all, and hands the result to the sheet's edit.
 */
internal class PhrasesSheetAction(
    private val phrase: String,
    private val local: MutableState<List<String>>,
    private val draft: MutableState<String>,
    private val removeRefusal: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // The check is on list size, not membership, so a one-item list is refused even when
        // phrase is not in it.
        val result = if (local.value.size <= 1) Presets.AddResult.Refused(
            "keep at least one phrase"
        )
        else Presets.AddResult.Added(local.value.filter { it != phrase })
        PhrasesSheetEdit(local, draft, removeRefusal, result, false)
    }

}
