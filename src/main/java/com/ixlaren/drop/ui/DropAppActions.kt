/*
 * Holds the Compose state handles, callbacks and the coroutine scope used by the app screen, and
 * turns each UI request into writes to those states. Navigation works by setting the overlay,
 * screen and market navigation values, while bottom sheets open by setting their flags to true.
 * Snackbar messages are launched in the shared scope. The power action reads the running service's
 * lock policy and the settings to choose between asking for a forfeit and stopping through the
 * view model.
 */
package com.ixlaren.drop.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.market.MarketNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundled actions for the [DropApp] composable.
 */
class DropAppActions(
    val overlay: MutableState<Overlay?>,
    val screen: MutableState<NavScreen>,
    val marketNav: MutableState<MarketNav?>,
    val marketNavSeq: MutableIntState,
    val settingsReturn: MutableState<*>,
    val settingsNav: MutableState<*>,
    val settings: MutableState<SettingsRepository.Settings>,
    val askCapture: () -> Unit,
    val vm: MainViewModel,
    val state: MutableState<*>,
    val forfeitSheet: MutableState<Boolean>,
    val lockSheet: MutableState<Boolean>,
    val levelSheet: MutableState<Boolean>,
    val context: Context,
    val scope: CoroutineScope,
    val snackbar: SnackbarHostState,
    val subChrome: MutableState<SubChrome?>,
) {
    fun message(text: String) {
        // showSnackbar suspends until the message is dismissed, so it is launched in the scope and
        // the caller returns at once.
        scope.launch { snackbar.showSnackbar(text) }
    }

    fun openAccount() {
        overlay.value = Overlay.Account(null)
    }

    fun openCreateShare(sourceType: String, sourceId: String?) {
        overlay.value = null
        // The source is written as "type:id", so ("effect", "e1") becomes "effect:e1", and a null
        // sourceId leaves the source blank.
        marketNav.value = MarketNav("publish", if (sourceId == null) "" else "$sourceType:$sourceId")
        // The counter rises on every request, so two identical MarketNav values can still be told
        // apart by their sequence number.
        marketNavSeq.intValue = marketNavSeq.intValue + 1
        screen.value = NavScreen.Market
    }

    fun openRuleEditor(profileId: String?, ruleId: String?) {
        overlay.value = Overlay.RuleEdit(profileId, ruleId)
    }

    fun resumeSetup() {
        // A negative stored resume point such as -1 is clamped to step 0.
        overlay.value = Overlay.Setup(settings.value.setupResumeAt.coerceAtLeast(0))
    }

    fun subChrome(chrome: SubChrome) {
        subChrome.value = chrome
    }

    fun open(target: Overlay) {
        overlay.value = target
    }

    fun navigate(target: NavScreen) {
        // The overlay is cleared first so the chosen screen is not left hidden behind it.
        overlay.value = null
        screen.value = target
    }

    fun powerOff() {
        // Under a Chaster lock with forfeit allowed, the power button asks to forfeit instead of stopping.
        if (DropService.state.value.session.lock is LockPolicy.UntilExternal && settings.value.chasterForfeitAllowed) requestForfeit()
        else vm.stop(context)
    }

    fun signOut() {
        vm.signOut()
        screen.value = NavScreen.Home
    }

    fun requestForfeit() {
        forfeitSheet.value = true
    }

    fun openLock() {
        lockSheet.value = true
    }

    fun openLevels() {
        levelSheet.value = true
    }
}
