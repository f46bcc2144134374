package com.ixlaren.drop.ui.settings

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.data.MediaAssets

// Click handler for a media entry; [variant] selects what is written into [state].
class MediaAssetsPageExternalSyntheticLambda0(
    val entry: MediaAssets.Entry,
    val state: MutableState<Any?>,
    val variant: Int,
) : () -> Unit {

    override fun invoke() {
        // Variant 0 stores the entry, 1 its path, 2 and 3 a rename or move request, and any other
        // value a delete request.
        when (variant) {
            0 -> state.value = entry
            1 -> state.value = entry.path
            2 -> state.value = Pair(Verb.Rename, entry)
            3 -> state.value = Pair(Verb.Move, entry)
            else -> state.value = Pair(Verb.Delete, entry)
        }
    }
}
