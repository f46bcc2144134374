package com.ixlaren.drop.ui.friends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.service.FireLog
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.ui.shell.relativeTime

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import com.ixlaren.drop.online.CreatorConsole
import kotlinx.coroutines.launch

/**
 * State for the Friends tab: the online account, the friends list, your own code
 * and the recent fires that friends or creators pushed here.
 */
class `FriendsViewModel` : ViewModel() {
    private val repo = AppGraph.friendsRepository
    val console = AppGraph.creatorConsole

    /** Online-service session state. */
    val account: StateFlow<OnlineStore.OnlineState> =
        AppGraph.onlineStore.state.stateIn(viewModelScope, SharingStarted.Eagerly, OnlineStore.OnlineState())
    val friends = repo.friends
    val myCode: StateFlow<String?> = repo.myCode

    /** Up to 5 recent fires that friends or creators pushed here. */
    val fired: StateFlow<List<FiredEntry>> = FireLog.entries.combine(
        // Ticks the current time so the "ago" labels stay fresh.
        flow {
            while (true) {
                emit(System.currentTimeMillis())
                // Ticks once a minute, so an "ago" label can lag by up to 60 s.
                delay(60_000)
            }
        }
    ) { list, now ->
        list.mapNotNull { e ->
            val from = when (val s = e.source) {
                is FireLog.Source.Friend -> s.name
                is FireLog.Source.Creator -> s.name
                // Local entries are dropped before take(5), so up to five friend or creator fires
                // are kept even when local ones come first.
                FireLog.Source.Local -> null   // local fires are not listed here
            } ?: return@mapNotNull null
            // A blank sender name is shown as "someone".
            FiredEntry(e.ruleId, e.name, from.ifBlank { "someone" }, relativeTime(e.atUnixMs, now))
        }.take(5)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(2), emptyList())

    /**
     * With no subscriber the message is lost. With eight messages waiting on a slow subscriber,
     * tryEmit returns false and drops the new one.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages
    internal val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    init {
        repo.refresh()
        // Refreshes again on every paidVerdict emission, on top of the refresh just above.
        viewModelScope.launch { AppGraph.onlineStore.state.map { it.premium }.distinctUntilChanged().drop(1).collect { repo.refresh() } }
    }

    fun message(text: String) { _messages.tryEmit(text) }

    /** Adds a friend by [code]; [onResult] gets the refusal, or null once added. */
    fun addFriend(code: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            onResult(repo.addFriend(code))
            _busy.value = false
        }
    }

    fun setAllowTrigger(userId: String, allow: Boolean) = repo.setAllowTrigger(userId, allow)

    /** Opens the Creator Sync console of the share [listingId] ([title] names it). */
    fun viewCreatorLibrary(listingId: String?, title: String?) {
        listingId ?: return
        console.scope.launch { console.open(listingId) }
    }

    /** Closes the open console. */
    fun clearCreatorLibrary() { console._page.value = CreatorConsole.PageUi() }

}
