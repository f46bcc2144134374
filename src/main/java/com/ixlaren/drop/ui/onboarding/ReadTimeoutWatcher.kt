package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.online.OnlineStore.OnlineState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ReadTimeoutWatcher(
    private val online: MutableState<OnlineState>,
    private val readTimedOut: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Reset first, so the flag is left false when signed out.
        readTimedOut.value = false
        if (!online.value.signedIn) return
        // If the scope is cancelled during the five-second wait, the flag stays false.
        delay(5000L)
        readTimedOut.value = true
    }
}
