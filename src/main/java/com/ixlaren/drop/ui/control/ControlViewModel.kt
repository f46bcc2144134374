/*
 * Gathers, for a UI, the control repository's settings, viewers, blocks, guilds, Discord, log and
 * notice flows, together with friends, socket, service and entitlement state from the app graph.
 * Each action method launches a suspend call in viewModelScope, so the call is cancelled when the
 * ViewModel is cleared and returns nothing to its caller. Calling open loads server data, but only
 * after the account state reports signed in.
 */
package com.ixlaren.drop.ui.control

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.online.control.ControlSettingsPatch
import com.ixlaren.drop.online.control.ControlViewer
import com.ixlaren.drop.online.control.PauseSpan
import com.ixlaren.drop.service.DropService
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ControlViewModel : ViewModel() {
    val repo = AppGraph.accountManager.controlRepository
    val friendsRepo = AppGraph.friendsRepository

    /**
     * Started eagerly with a default OnlineState, so value is readable at once; open sees that
     * default until the store first emits.
     */
    val account: StateFlow<OnlineStore.OnlineState> =
        AppGraph.onlineStore.state.stateIn(viewModelScope, SharingStarted.Eagerly, OnlineStore.OnlineState())

    val settings = repo.settings
    val settingsError = repo.settingsError
    val viewers = repo.viewers
    val blocks = repo.blocks
    val guilds = repo.guilds.state
    val discord = repo.discord.state
    val log = repo.log.entries
    val notice = repo.notice
    val friends = friendsRepo.friends
    val socket = AppGraph.remoteClient.state
    val service = DropService.state
    val entitlements = AppGraph.accountManager.entitlements.state

    /** One-shot UI messages. */
    val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * An extra buffer of 8 lets emits succeed without waiting on a collector; with no subscribers,
     * messages are dropped.
     */
    val messages = _messages.asSharedFlow()

    /** Refreshes server-backed data; does nothing while signed out. */
    fun open() {
        if (!account.value.signedIn) return
        // refreshAll runs in a coroutine while the friends refresh is called directly, so the two
        // are not ordered.
        viewModelScope.launch { repo.refreshAll() }
        friendsRepo.refresh()
    }

    /**
     * The block's result is discarded, so callers get no completion signal.
     */
    fun run(block: suspend () -> Any?) {
        viewModelScope.launch {
            block()
        }
    }

    fun setLevel(patch: ControlSettingsPatch) = run { repo.saveSettings(patch) }
    fun pause(span: PauseSpan) = run { pauseSpan(span) }
    fun unpause() = run { repo.unpause() }
    fun block(subject: String, name: String) = run { repo.block(subject, name) }
    fun endViewer(viewer: ControlViewer, block: Boolean) = run { repo.endViewer(viewer, block) }
}
