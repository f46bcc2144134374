/*
 * Holds one process-wide shared flow of engine events: code emits into the mutable flow, and
 * collectors read the read-only view.
 */
package com.ixlaren.drop.capture

import com.ixlaren.drop.core.engine.EngineEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Process-wide bus for synthetic [EngineEvent]s.
 */
object DebugDetectionBus {
    /**
     * Has no replay, so subscribers get only later events; tryEmit fails once 16 events are
     * buffered for slow collectors.
     */
    val _events = MutableSharedFlow<EngineEvent>(extraBufferCapacity = 16)
    /**
     * Exposes the same flow without its emit methods.
     */
    val events: SharedFlow<EngineEvent> = _events
}
