package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.online.FriendsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler that adds a friend by code. friendBusy is cleared on both success and failure.
 */
internal class AddFriendAction(
    private val scope: CoroutineScope,
    private val friendBusy: MutableState<Boolean>,
    private val friendError: MutableState<String?>,
    private val friendsRepo: FriendsRepository,
) : Function1<String, Unit> {


    override fun invoke(name: String) {
        friendBusy.value = true
        // Clears any earlier error before the request so a stale message is not shown while busy.
        friendError.value = null
        // If the exception carries no localized message, a fixed fallback text is shown.
        // The add lets the new friend trigger; its error text, or null on success, is shown.
        scope.launch {
            friendError.value = addFriendAndAllow(friendsRepo, name)
            friendBusy.value = false
        }
    }
}
