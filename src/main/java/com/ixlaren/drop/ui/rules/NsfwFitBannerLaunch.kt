/*
 * Starts a new coroutine in scope on every call, running UnlockPromptLaunch with onMessage; kind 0
 * selects variant 2 and any other kind selects variant 1.
 */
package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.unlock.UnlockPromptLaunch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bound reference to finishWithSpiral when kind is 1, otherwise to matchEverything.
internal class NsfwFitBannerLaunch(
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val kind: Int,
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        when (kind) {
            // Each invoke launches independently, and nothing here cancels an earlier launch.
            0 -> scope.launch(block = UnlockPromptLaunch(onMessage, null, 2))
            else -> scope.launch(block = UnlockPromptLaunch(onMessage, null, 1))
        }
    }
}
