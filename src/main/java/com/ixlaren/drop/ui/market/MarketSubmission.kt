package com.ixlaren.drop.ui.market

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MarketSubmission {
    var busy by mutableStateOf(value = false)
        private set
    // action receives a callback to run once it has finished, told whether the backend took it
    fun submit(onSuccess: () -> Unit, action: (after: (Boolean) -> Unit) -> Unit) {
        // A submit while busy is dropped, so action never overlaps itself.
        if (busy) return
        busy = true
        // busy clears before onSuccess, letting onSuccess submit again. A refused submit keeps its
        // sheet and text, the model showing the refusal.
        action { ok -> busy = false
        if (ok) onSuccess() }
    }
}
