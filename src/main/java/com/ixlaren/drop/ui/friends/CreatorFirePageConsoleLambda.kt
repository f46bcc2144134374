/*
 * Builds click handlers that launch selection or clear commands on the console's scope, so each
 * handler returns at once. The clear handler reads the listing id at click time, not at build
 * time.
 */
package com.ixlaren.drop.ui.friends

import kotlinx.coroutines.launch

internal fun CreatorFirePageConsoleLambda(
    model: FriendsViewModel,
): () -> Unit {
    return {
        model.console.scope.launch { model.console.select("all", null, null) }
    }
}

internal fun CreatorFirePageSelectNoneLambda(
    model: FriendsViewModel,
): () -> Unit {
    return {
        model.console.scope.launch { model.console.select("none", null, null) }
    }
}

internal fun CreatorFirePageClearLambda(
    model: FriendsViewModel,
): () -> Unit {
    return {
        val console = model.console
        val listingId = console._page.value.listingId
        // Nothing to clear until a listing is open.
        if (listingId != null) {
            console.scope.launch { console.command(listingId, "clear", null) }
        }
    }
}
