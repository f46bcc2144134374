/*
 * Suspend helpers for app launch, each forwarding to a shared singleton such as the AppGraph
 * stores, MobileUnlock or DropService; only collectAppVisible keeps local state across flow
 * emissions, and it suspends for as long as appVisible keeps emitting.
 */
package com.ixlaren.drop.ui

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ForegroundTracker
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.unlock.MobileUnlock
import com.ixlaren.drop.unlock.MobileUnlock.AccountRequest

import kotlinx.coroutines.flow.first

internal suspend fun updateCaptureChoiceHint() {
    AppGraph.settingsRepository.update { it.markHintSeen("capture-choice") }
}

internal suspend fun currentSettings(): com.ixlaren.drop.core.data.SettingsRepository.Settings =
    AppGraph.settingsRepository.current()

/**
 * Suspends until the online store state is non-null and returns that first non-null value; if the
 * flow completes without one, first throws NoSuchElementException.
 */
internal suspend fun awaitOnlineState() =
    AppGraph.onlineStore.state.first { it != null }

internal suspend fun collectAppVisible() {
    // Starts false so that a first emission of false does not call startIfSessionWanted; only a
    // change from true to false does.
    var wasVisible = false
    ForegroundTracker.appVisible.collect { visible: Boolean ->
        if (visible) {
            try {
                DropService.ensureSession(DropService.SessionProfile.APP_FOREGROUND)
            } catch (_: Throwable) {
                // best effort
            }
        } else if (wasVisible) {
            try {
                DropService.startIfSessionWanted(DropService.currentSession)
            } catch (_: Throwable) {
                // best effort
            }
        }
        wasVisible = visible
    }
}

internal suspend fun updateSetupOtherHint() {
    AppGraph.settingsRepository.update { it.markHintSeen("setup-other") }
}

internal suspend fun ensureNsfwModel() {
    AppGraph.nsfwModelStore.ensure()
}

internal suspend fun unlockIfBoughtTrue() {
    MobileUnlock.unlockIfBought(true)
}

internal suspend fun unlockIfBoughtFalse() {
    MobileUnlock.unlockIfBought(false)
}

internal suspend fun unlockSubscriptionIfNotBought() {
    // When unlockIfBought(false) reports no unlock, the shared account request is set to
    // Subscription.
    val unlocked = MobileUnlock.unlockIfBought(false)
    if (!unlocked) {
        MobileUnlock._accountRequest.value = AccountRequest.Subscription
    }
}

internal suspend fun isPositive(value: Int): Boolean = value > 0
