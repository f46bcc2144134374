package com.ixlaren.drop.service

import android.util.Size
import com.ixlaren.drop.core.engine.EngineRuntime
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Forwards each overlay frame size to the engine and to the service state. */
internal class FrameSizeCollector(private val runtime: EngineRuntime) : FlowCollector<Size> {
    override suspend fun emit(value: Size) {
        // The engine gets the size before the service state publishes it.
        runtime.setFrameSize(value.width, value.height)
        DropService._state.update { it.copy(screenWidth = value.width, screenHeight = value.height) }
    }
}
