/*
 * Builds a sequence editor's save callback, which checks the trimmed name at once and reports
 * problems through error, then runs saveLift in a coroutine and closes on success or shows the
 * failure message.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Profile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Checks the typed name, then saves the edited sequence in [scope]. */
private fun SequenceSaveAction(
    originalName: String?, shown: List<DoStep>, scope: CoroutineScope,
    typedName: MutableState<String>, error: MutableState<String?>,
    profile: State<Profile?>, close: () -> Unit, lift: LiftDraft,
    manualFire: MutableState<Boolean>,
): () -> Unit {
    return lambda@{
        val name = typedName.value.trim()
        // A name of only spaces trims to empty and is rejected.
        if (name.isEmpty()) { error.value = "name this sequence"; return@lambda }
        // Keeping the original name is allowed, and with no profile loaded the clash check passes.
        if (name != originalName && profile.value?.effectSets?.containsKey(name) == true) {
            error.value = "that name is taken"; return@lambda
        }
        scope.launch {
            saveLift(profile.value, name, originalName, lift, shown, manualFire.value)
                .fold({ close() }, { error.value = it.message })
        }
    }
}
