/*
 * Wraps a picker launcher and its request as a no-argument action, so a click handler can start
 * the media picker.
 */
package com.ixlaren.drop.ui.account

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

internal class LaunchPickerAction(
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val request: PickVisualMediaRequest,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when(classId) {
            0 -> launcher.launch(request)
            else -> launcher.launch(request)
        }
    }
}
