/*
 * Reduces each viewers update to a list of names and passes it on only when the set of names
 * changes. Reordered names, or a repeated name, alone cause no notification refresh.
 */
package com.ixlaren.drop.service

import com.ixlaren.drop.AppGraph
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map

/** Observe control viewers and trigger a notification refresh on change. */
internal class EnsureSessionViewersCollector(private val service: DropService) {

    suspend operator fun invoke() {
        AppGraph.accountManager.controlRepository.viewers
            .map { viewers -> viewers.viewers.map { it.name } }
            .distinctUntilChangedBy { it.toSet() }
            .collect(ControlViewersSink(service))
    }
}
