package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.ui.rules.deleteSequenceRefusal

/**
 * The phrase sheet's remove action: drops [phrase] from a copy of the current phrase list,
 * refusing when it would leave no phrase at all, and hands the result to the sheet's edit.
 */
private class PhrasesSheetAction(
    private val phrase: String,
    private val sheetIds: MutableState<List<String>>,
    private val sheetOpen: MutableState<Boolean>,
    private val removeRefusal: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // The check is on list size, not membership, so a one-item list is refused even when
        // phrase is not in it.
        val result = if (sheetIds.value.size <= 1) Presets.AddResult.Refused(
            "keep at least one phrase"
        )
        else Presets.AddResult.Added(sheetIds.value.filter { it != phrase })
        phrasesSheetEdit(sheetIds, sheetOpen, removeRefusal, result, false)
    }

}

/**
 * Deletes [sequence] from the current profile; when nothing refuses the deletion,
 * [deleted] is set.
 */
private class DeleteSequenceAction(
    private val profile: MutableState<Profile?>,
    private val sequence: String,
    private val refusal: MutableState<String?>,
    private val deleted: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // With no profile loaded the refusal is null, so deleted is still set.
        refusal.value = profile.value?.let { deleteSequenceRefusal(it, sequence) }
        if (refusal.value == null) {
            deleted.value = true
        }
    }

}
