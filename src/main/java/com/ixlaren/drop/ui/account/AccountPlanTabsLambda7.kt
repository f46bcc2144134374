/*
 * Acts as a () -> Unit: classId 0 opens text with openUrl, and any other value copies text to the
 * clipboard as plain text.
 */
package com.ixlaren.drop.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

internal class AccountPlanTabsLambda7(private val classId: Int, private val context: Context, private val text: String) :
    () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> openUrl(context, text)
            else -> { val cm = context.getSystemService(ClipboardManager::class.java)
                // Nothing is copied when no ClipboardManager is returned.
                cm?.setPrimaryClip(
                    ClipData.newPlainText("drop pipeline", text),
                ) }
        }
    }
}
