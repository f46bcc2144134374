/*
 * Launches an activity-result launcher with the request input that classId selects.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

class OnboardingLauncher(
    private val launcher: ManagedActivityResultLauncher<Any, Any>,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        // Class 0 and any unmatched value ask for the notification permission. Class 1 passes one
        // MIME pattern, classes 2, 4 and 5 pass arrays of MIME patterns, and class 3 passes a
        // visual media request.
        when (classId) {
            0 -> launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            1 -> launcher.launch("*/*")
            2 -> launcher.launch(arrayOf("image/*"))
            3 -> launcher.launch(PickVisualMediaRequest())
            4 -> launcher.launch(arrayOf("*/*"))
            5 -> launcher.launch(arrayOf("audio/*", "image/*"))
            else -> launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
