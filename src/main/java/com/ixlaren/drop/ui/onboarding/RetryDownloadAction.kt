/*
 * Click handler that launches retryDownloadTask in the given scope and returns without waiting for
 * it.
 */
package com.ixlaren.drop.ui.onboarding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RetryDownloadAction(
    private val scope: CoroutineScope,
) : Function0<Unit> {


    override fun invoke() {
        scope.launch { retryDownloadTask() }
    }
}
