/*
 * Builds stop and fire handlers for one trigger. Each sends its command on the console scope, but
 * only while a listing is open.
 */
package com.ixlaren.drop.ui.friends

import com.ixlaren.drop.online.ConsoleTrigger

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun CreatorFirePageStopLambda(
    model: FriendsViewModel,
    trigger: ConsoleTrigger,
): () -> Unit {
    return {
        val console = model.console
        val id = trigger.id
        val listingId = console._page.value.listingId
        if (listingId != null) {
            console.scope.launch { console.command(listingId, "stop", id) }
        }
    }
}

internal fun CreatorFirePageFireLambda(
    model: FriendsViewModel,
    trigger: ConsoleTrigger,
): () -> Unit {
    return {
        val console = model.console
        val id = trigger.id
        val page = console._page
        val listingId = page.value.listingId
        // The firing flag is set before anything is launched, so repeated taps are ignored until
        // the flag clears.
        if (listingId != null && !page.value.firing) {
            // Mark the page as firing right away; the server command follows.
            page.update { it.copy(firing = true) }
            // The old hold job is cancelled first, so only one holdFiring runs at a time.
            console.holdJob?.cancel()
            console.holdJob = console.scope.launch { console.holdFiring() }
            console.scope.launch { console.command(listingId, "fire", id) }
        }
    }
}
