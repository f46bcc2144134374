package com.ixlaren.drop.service

import com.ixlaren.drop.core.engine.EngineRuntime

/** Collect current level. Sink updates notification and service state on level change. */
internal class EnsureSessionCurrentLevelCollector(
    private val service: DropService,
    private val runtime: EngineRuntime,
) {

    suspend operator fun invoke() {
        // Every emitted index goes to LevelSink for state and notification updates.
        runtime.currentLevel.collect(LevelSink(service))
    }
}
