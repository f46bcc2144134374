/*
 * Reports the onboarding exit to the callback in a new coroutine on the given scope. Class 0 sends
 * SetupExit(true, null) and any other class sends SetupExit(false, null).
 */
package com.ixlaren.drop.ui.onboarding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OnboardingSetupExit(
    private val scope: CoroutineScope,
    private val function: (SetupExit) -> Unit,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                val exit = SetupExit(true, null)
                scope.launch { function(exit) }
            }
            else -> {
                val exit = SetupExit(false, null)
                scope.launch { function(exit) }
            }
        }
    }
}
