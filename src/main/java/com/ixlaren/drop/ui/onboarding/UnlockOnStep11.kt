package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.State

import com.ixlaren.drop.online.OnlineStore.OnlineState
import com.ixlaren.drop.unlock.MobileUnlock

import kotlinx.coroutines.CoroutineScope

internal class UnlockOnStep11(
    private val step: Int,
    private val unlocked: Boolean,
    private val online: State<OnlineState>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // This rechecks only on step 11 when signed in and not unlocked, and the result is
        // ignored.
        if (step == 11 && online.value.signedIn && !unlocked) MobileUnlock.recheck(true)
    }
}
