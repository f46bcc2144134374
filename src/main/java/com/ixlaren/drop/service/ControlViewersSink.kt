package com.ixlaren.drop.service

import kotlinx.coroutines.flow.FlowCollector

/** Sink that triggers notification refresh on viewer change. */
internal class ControlViewersSink(private val service: DropService) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        // Store the list first so the refresh reads the new viewers.
        service.controlViewers = value
        service.updateNotification()
    }
}
