package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.core.model.Profile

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
