package com.ixlaren.drop.ui.settings

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.data.MediaAssets

// Imports every uri into the current folder, keeping the last error message, then triggers a reload.
suspend fun importUris(
    uris: List<Uri>,
    error: MutableState<String?>,
    assets: MediaAssets,
    folder: MutableState<String>,
    reload: MutableState<Int>,
) {
    error.value = null
    val iterator = uris.iterator()
    while (iterator.hasNext()) {
        val uri = iterator.next()
        val e = assets.import(uri, folder.value).exceptionOrNull()
        if (e != null) {
            // A later failure overwrites an earlier message, and the loop keeps importing the
            // remaining uris.
            error.value = e.message
        }
    }
    // Bumped once after the loop, even for an empty list or when imports failed.
    reload.value = reload.value + 1
}
