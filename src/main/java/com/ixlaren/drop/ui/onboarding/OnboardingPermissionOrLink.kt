/*
 * Turns a single callback result into shared state: either whether notifications are usable, or a
 * mark that a link was opened.
 */
package com.ixlaren.drop.ui.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat

class OnboardingPermissionOrLink(
    private val context: Context,
    private val state: MutableState<Any>,
    private val classId: Int,
) : (Any) -> Unit {
    override fun invoke(
        input: Any,
    ) {
        when (classId) {
            0 -> {
                // A denied request still counts as granted when notifications are already enabled.
                val ok = (input as Boolean) || NotificationManagerCompat.from(context).areNotificationsEnabled()
                state.value = ok
            }
            else -> {
                val url = input as String
                // Set before startActivity, so the state stays true even if no app handles the
                // link.
                state.value = true
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
            }
        }
    }
}
