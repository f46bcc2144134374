package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.unlock.MobileUnlock

import kotlinx.coroutines.CoroutineScope

internal class UnlockRecheck(private val readTimedOut: MutableState<Boolean>, private val online: MutableState<Boolean>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val proceed: Boolean = MobileUnlock.recheck(false)
        // A failed recheck sets readTimedOut and a passing one leaves it unchanged; online is
        // cleared either way.
        if (!proceed) readTimedOut.value = true
        online.value = false
    }
}
