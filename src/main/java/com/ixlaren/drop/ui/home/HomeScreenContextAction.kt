/*
 * Handles one argument using the bound Context. classId 0 asks DropService to fire the given Rule,
 * 1 and 2 open a URL through openUrl, and any other id starts an ACTION_VIEW activity for the URL
 * string.
 */
package com.ixlaren.drop.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.account.openUrl

/**
 * Single-argument handler bound to a [Context]; [classId] selects between
 * firing a rule and opening a URL.
 */
class HomeScreenContextAction(
    private val context: Context,
    private val classId: Int,
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (classId) {
            0 -> {
                val rule = value as Rule
                val id = rule.id
                // Sends the rule's id as the rule_id extra on a FIRE_RULE intent.
                context.startService(
                    Intent(context, DropService::class.java)
                        .setAction("com.ixlaren.drop.action.FIRE_RULE").putExtra("rule_id", id)
                )
            }
            1 -> {
                val url = value as String
                openUrl(context, url)
            }
            2 -> {
                val url = value as String
                openUrl(context, url)
            }
            else -> {
                val url = value as String
                val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                // No FLAG_ACTIVITY_NEW_TASK is added, so this needs a context that can start
                // activities directly, such as an Activity.
                context.startActivity(intent)
            }
        }
    }
}
