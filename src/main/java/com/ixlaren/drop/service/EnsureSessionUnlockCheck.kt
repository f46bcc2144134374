package com.ixlaren.drop.service

import com.ixlaren.drop.unlock.MobileUnlock

/** Waits for an online state and, if none arrives in time, re-checks the mobile unlock. */
internal class EnsureSessionUnlockCheck(private val service: DropService) {

    suspend operator fun invoke() {
        // withTimeoutOrNull gives null if no probe result arrives within 45_000 ms (45 s); only
        // then is the unlock re-checked.
        val onlineState = kotlinx.coroutines.withTimeoutOrNull(45_000) { dropAppOnlineProbe() }
        if (onlineState == null) {
            if (!MobileUnlock.recheck(false)) {
                service.endSession(SessionEnd.TestOver)
                MobileUnlock.show(service)
            }
        }
    }
}
