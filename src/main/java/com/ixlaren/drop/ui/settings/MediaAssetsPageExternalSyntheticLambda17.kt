/*
 * Acts as a callback that takes the user's typed text as the new name or destination and launches
 * a coroutine on scope to rename or move the pending entry's path through assets. All branches
 * share three states: error is cleared and then set on failure, verb is reset to null, and reload
 * is bumped.
 */
package com.ixlaren.drop.ui.settings

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.data.MediaAssets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirms a pending rename (variant 0) or move (any other variant) of an entry.
class MediaAssetsPageExternalSyntheticLambda17(
    val scope: CoroutineScope,
    val assets: MediaAssets,
    val pending: Pair<Verb, MediaAssets.Entry>,
    val error: MutableState<String?>,
    val verb: MutableState<Pair<Verb, MediaAssets.Entry>?>,
    val reload: MutableState<Int>,
    val variant: Int,
) : (String) -> Unit {

    override fun invoke(input: String) {
        when (variant) {
            0 -> scope.launch {
                // Clearing first keeps an older message from outliving a successful call.
                error.value = null
                val path = pending.second.path
                val e = assets.rename(path, input).exceptionOrNull()
                if (e != null) {
                    error.value = e.message
                }
                // Runs whether or not the call failed, so the pending action always closes.
                verb.value = null
                // A reload of 3 becomes 4; the changed value is what readers of reload can react
                // to.
                reload.value = reload.value + 1
            }
            else -> scope.launch {
                error.value = null
                val path = pending.second.path
                val e = assets.move(path, input).exceptionOrNull()
                if (e != null) {
                    error.value = e.message
                }
                verb.value = null
                reload.value = reload.value + 1
            }
        }
    }
}
