package com.ixlaren.drop.unlock

import com.ixlaren.drop.market.NsfwFitNotices

internal suspend fun applyMatchEverything(onMessage: (String) -> Unit) {
    // Failures reach the host as a message, with fixed text when the error has none.
    NsfwFitNotices.applyMatchEverything().onFailure { error ->
        onMessage(error.message ?: "Could not save the profile")
    }
}
