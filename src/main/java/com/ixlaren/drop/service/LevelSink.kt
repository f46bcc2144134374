/*
 * Turns each level index into the matching level name from the latest profile and stores the index
 * in service state. It then refreshes the notification.
 */
package com.ixlaren.drop.service

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Sink that translates a level index into [ServiceState] updates. */
internal class LevelSink(private val service: DropService) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // A missing profile, or an index outside its level list, gives a null name; for example,
        // index 3 with three levels.
        service.currentLevelName = service.latestProfile
            ?.levels
            ?.getOrNull(value)
            ?.name
        DropService._state.update { it.copy(currentLevel = value) }
        service.updateNotification()
    }
}
