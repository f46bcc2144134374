package com.ixlaren.drop.ui

import androidx.compose.runtime.MutableState

/** Open the capture-consent prompt once per pause while the app is visible.
 *  Running capture clears the asked flag; going invisible clears it too unless
 *  the prompt is still open, so it re-prompts on the next pause. */
internal fun syncResumeConsent(vm: MainViewModel, capturePaused: Boolean, askCapture: () -> Unit, appVisible: MutableState<Boolean>) {
    val consent = vm.resumeConsent
    val visible = appVisible.value
    when {
        !capturePaused -> consent.asked = false
        // Keep the flag while the prompt is open, so becoming visible again cannot open a second
        // prompt.
        !visible -> if (!consent.open) consent.asked = false
        !consent.asked -> {
            // The flag is set before askCapture runs, so a call made from inside the callback does
            // not prompt again.
            consent.asked = true
            consent.open = true
            askCapture()
        }
    }
}
