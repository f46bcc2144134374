/*
 * Acts as a () -> Unit whose action is picked by classId: 0 and 1 refresh entitlements directly, 2
 * sets model._itchLink to null, and every other value launches the same refresh in viewModelScope.
 */
package com.ixlaren.drop.ui.account

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Account actions, picked by [classId].
 */
internal class AccountPlanTabsLambda6(private val model: AccountViewModel, private val classId: Int) :
    () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> model.refreshEntitlements(poke = false)
            1 -> { model.refreshEntitlements(poke = false)
 }
            2 -> model._itchLink.value = null
            3 -> { model.viewModelScope.launch { model.refreshEntitlements(poke = false) }
 }
            else -> { model.viewModelScope.launch { model.refreshEntitlements(poke = false) }
 }
        }
    }
}
