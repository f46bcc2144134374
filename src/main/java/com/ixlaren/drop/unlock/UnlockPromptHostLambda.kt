/*
 * Holds the arguments of one UnlockPromptHost call so it can be invoked later as a function of a
 * Composer and change flags.
 */
package com.ixlaren.drop.unlock

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ixlaren.drop.online.OnlineStore

// Re-runs UnlockPromptHost with the same arguments when its recompose scope is invalidated.
internal class UnlockPromptHostLambda(
    private val state: OnlineStore.OnlineState,
    private val onMessage: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onExit: (String) -> Unit,
    private val modifier: Modifier,
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The changed argument is not forwarded; the call passes updateChangedFlags(1) as its
        // change flags.
        UnlockPromptHost(
            state,
            onMessage,
            onDismiss,
            onExit,
            modifier,
            composer,
            updateChangedFlags(1)
        )
    }
}
