/*
 * Runs one of three menu or control actions chosen by classId, writing to the Compose states held
 * by owner. state is the caller's own state: branches 0 and 1 clear it to false as a flag, while
 * the last branch reads it as a ServiceState.
 */
package com.ixlaren.drop.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.ui.market.MarketNav
import kotlinx.coroutines.launch

class DropAppLambda13(
    val owner: DropAppActions,
    val state: MutableState<Any?>,
    val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> {
                state.value = false
                owner.overlayState.value = Overlay.Profiles
            }
            1 -> {
                state.value = false
                owner.overlayState.value = null
                // The sequence counter is bumped after the nav is set, so it changes on every tap
                // even when the same MarketNav is set again.
                owner.marketNavState.value = MarketNav("mine", "")
                owner.marketNavSeqState.intValue++
                owner.screenState.value = NavScreen.Market
            }
            else -> {
                // running comes from state but the lock from owner.serviceState; a running session
                // with an UntilExternal lock and forfeit allowed opens the forfeit sheet instead
                // of stopping.
                val running = (state.value as ServiceState).running
                if (running) {
                    if ((owner.serviceState.value as ServiceState).session.lock is LockPolicy.UntilExternal &&
                        (owner.settingsState.value as SettingsRepository.Settings).chasterForfeitAllowed) {
                        owner.forfeitSheetState.value = true
                    } else {
                        val vm = owner.vm
                        // tapStop runs in the view model's coroutine scope, so it is not bound to
                        // this click handler.
                        vm.viewModelScope.launch { vm.tapStop() }
                    }
                } else {
                    owner.askCapture()
                }
            }
        }
    }
}
