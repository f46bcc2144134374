package com.ixlaren.drop.ui.rules

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.ixlaren.drop.ui.settings.openSite
import com.ixlaren.drop.update.UpdateChecker.UpdateInfo

/**
 * Opens the update's page: [classId] 0 fires a plain VIEW intent, any other value
 * goes through `openSite`.
 */
internal class RulesHomeLambda9(
    private val context: Context,
    private val info: UpdateInfo,
    private val classId: Int
) : Function0<Unit> {
    override fun invoke() {
        // Only 0 takes the direct intent path; every other classId goes through openSite.
        when (classId) {
            0 -> {
                // startActivity throws ActivityNotFoundException when no installed app can view
                // this URL.
                val addFlags: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.url))
                context.startActivity(addFlags)
            }
            else -> {
                val url: String = info.url
                openSite(context, url)
            }
        }
    }
}
