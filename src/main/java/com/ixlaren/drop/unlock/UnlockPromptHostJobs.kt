package com.ixlaren.drop.unlock

import com.ixlaren.drop.market.NsfwFitNotices
import com.ixlaren.drop.ui.onboarding.SetupExit
import com.ixlaren.drop.ui.onboarding.finishWithSpiral
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun applyMatchEverything(onMessage: (String) -> Unit) {
    // Failures reach the host as a message, with fixed text when the error has none.
    // Not cancellable: the notice clears before the save, and the banner's scope ends with it.
    withContext(NonCancellable) { NsfwFitNotices.applyMatchEverything() }.onFailure { error ->
        onMessage(error.message ?: "Could not save the profile")
    }
}

/** A launched job of the host: kind 2 is [applyMatchEverything], any other finishes setup with a spiral. */
internal class UnlockPromptLaunch(
    private val onMessage: (String) -> Unit,
    private val onExit: ((SetupExit) -> Unit)?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            2 -> applyMatchEverything(onMessage)
            else -> finishWithSpiral { onExit?.invoke(it) }
        }
    }
}
