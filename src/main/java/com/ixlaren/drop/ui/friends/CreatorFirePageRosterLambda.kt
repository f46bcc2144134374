/*
 * Wraps RosterSection in a composable lambda and passes the body, the effects flag, the three
 * callbacks and the content through unchanged.
 */
package com.ixlaren.drop.ui.friends

import androidx.compose.runtime.Composable

import com.ixlaren.drop.online.ConsoleBody

internal fun CreatorFirePageRosterLambda(
    body: ConsoleBody,
    allEffectsEnabled: Boolean,
    onSelectAll: () -> Unit,
    onSetNone: () -> Unit,
    onFireStop: () -> Unit,
    content: @Composable () -> Unit,
): @Composable () -> Unit {
    return {
        RosterSection(body, allEffectsEnabled, onSelectAll, onSetNone, onFireStop, content)
    }
}
