package com.ixlaren.drop.core.capture

import com.ixlaren.drop.core.engine.EngineEvent
import kotlinx.coroutines.flow.Flow

/** The seam where screen capture meets the detector. */
interface DetectionSource {
    /** Stream of detection events. */
    fun events(frames: Flow<DetectionFrame>): Flow<EngineEvent>

    /** Frame interval of the source, in milliseconds. */
    val frameIntervalMs: Long
}
