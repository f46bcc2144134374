/*
 * Builds a handler that launches a "set" selection for an id and state, plus a composable that
 * renders CreatorFirePage for the same model.
 */
package com.ixlaren.drop.ui.friends

import androidx.compose.runtime.Composable
import kotlinx.coroutines.launch

internal fun CreatorFirePageSelectLambda(
    model: FriendsViewModel,
): (String, Boolean) -> Unit {
    return { id, on ->
        model.console.scope.launch { model.console.select("set", id, on) }
    }
}

internal fun CreatorFirePageRestartLambda(
    model: FriendsViewModel,
): @Composable () -> Unit {
    return {
        CreatorFirePage(model)
    }
}
