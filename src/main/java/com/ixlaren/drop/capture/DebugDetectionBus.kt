package com.ixlaren.drop.capture

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Process-wide bus for synthetic [DetectionEvent]s.
 */
object DebugDetectionBus {
    /**
     * Sixteen buffered slots let emitters run ahead of slow collectors without suspending.
     */
    val _events = MutableSharedFlow<DetectionEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<DetectionEvent> = _events
}
