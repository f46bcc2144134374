package com.ixlaren.drop.unlock

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.market.NsfwFitNotices
import com.ixlaren.drop.ui.onboarding.SetupExit
import com.ixlaren.drop.ui.profiles.SealedEdit

// Forwards every unlock message to the host; the shared flow never completes.
internal suspend fun collectUnlockMessages(onMessage: (String) -> Unit) {
    MobileUnlock.messages.collect { string ->
        onMessage(string)
    }
}

internal suspend fun applyMatchEverything(onMessage: (String) -> Unit) {
    // Failures reach the host as a message, with fixed text when the error has none.
    NsfwFitNotices.applyMatchEverything().onFailure { error ->
        onMessage(error.message ?: "Could not save the profile")
    }
}
