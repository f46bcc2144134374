/*
 * Acts as a () -> Unit that launches a coroutine in the model's viewModelScope: classId 0 calls
 * openDiscord and any other value calls openDiscordInvite. Each receives a callback that opens a
 * URL with openUrl and the captured Context.
 */
package com.ixlaren.drop.ui.account

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal class AccountPlanTabsLambda8(private val model: AccountViewModel, private val context: Context, private val classId: Int) :
    () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> { val link = { url: String -> openUrl(context, url) }
            model.viewModelScope.launch { model.openDiscord(link) }
             }
            else -> { val link = { url: String -> openUrl(context, url) }
            model.viewModelScope.launch { model.openDiscordInvite(link) } }
        }
    }
}
