package com.ixlaren.drop.service

import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.engine.EngineRuntime
import kotlinx.coroutines.flow.FlowCollector

/** Sink that forwards every engine event to the runtime. */
internal class EventSubmitter(private val runtime: EngineRuntime) : FlowCollector<EngineEvent> {
    override suspend fun emit(value: EngineEvent) {
        // Events are submitted in arrival order; collection waits for each submit.
        runtime.submit(value)
    }
}
