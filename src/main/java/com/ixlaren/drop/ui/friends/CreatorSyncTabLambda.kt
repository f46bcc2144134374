/*
 * Builds sync-tab callbacks. One changes the creations sort, and the others show messages; the
 * code and added callbacks fall back to fixed text when given null, and the added callback also
 * clears busy.
 */
package com.ixlaren.drop.ui.friends

import com.ixlaren.drop.online.CreationsSort

import kotlinx.coroutines.flow.update

internal fun CreatorSyncTabLambda(
    model: FriendsViewModel,
): (Int) -> Unit {
    return { index ->
        val sort = CreationsSort.entries[index]
        model.console._creations.update { it.copy(sort = sort) }
    }
}

internal fun CreatorSyncTabCodeLambda(
    model: FriendsViewModel,
): (String?) -> Unit {
    return {
        model.message(it ?: "New code ready")
    }
}

internal fun CreatorSyncTabAddedLambda(
    model: FriendsViewModel,
): (String?) -> Unit {
    return {
        model._busy.value = false
        model.message(it ?: "Added")
    }
}

internal fun CreatorSyncTabMessageLambda(
    model: FriendsViewModel,
): (String?) -> Unit {
    return {
        if (it != null) {
            model.message(it)
        }
    }
}
