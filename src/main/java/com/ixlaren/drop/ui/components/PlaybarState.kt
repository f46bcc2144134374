/*
 * Models the playbar as either locked or on; each state holds its display strings and click
 * callbacks.
 */
package com.ixlaren.drop.ui.components

sealed interface PlaybarState {
    data class Locked(
        val countdown: String,
        val levelLabel: String,
        val unlockLabel: String,
        val onLevel: () -> Unit,
    ) : PlaybarState

    data class On(
        val countdown: String,
        val levelLabel: String,
        val onLevel: () -> Unit,
        val onStop: () -> Unit,
    ) : PlaybarState
}
