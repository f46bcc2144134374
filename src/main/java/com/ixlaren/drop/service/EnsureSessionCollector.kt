/*
 * Routes each emitted value by classId: 0 mirrors a set into DropService._liveRules, 1 stores a
 * number as DropService._captureFps, and any other id treats it as a Boolean that may clear live
 * toy state. The three companion instances are shared singletons, so one object serves every
 * collection of its kind.
 */
package com.ixlaren.drop.service

import com.ixlaren.drop.AppGraph

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class EnsureSessionCollector(private val classId: Int) : FlowCollector<Any?> {
    companion object {
        val INSTANCE: EnsureSessionCollector = EnsureSessionCollector(0)
        val captureFps: EnsureSessionCollector = EnsureSessionCollector(1)
        val serviceToggle: EnsureSessionCollector = EnsureSessionCollector(2)
    }

    override suspend fun emit(value: Any?) {
        when (classId) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                (DropService._liveRules as MutableStateFlow<Set<*>>).value = value as Set<*>
                return
            }
            1 -> {
                // Any Number type is accepted, so an Int 30 is stored as 30.0f.
                DropService._captureFps.value = (value as Number).toFloat()
                return
            }
            else -> {
                // Clearing needs all of these: a false value, neither service running, anyLive
                // set, and a non-null engine.
                if (!(value as Boolean) && !AppGraph.toys.serviceRunning.value) {
                    if (!DropService.state.value.running) {
                        val ctrl = AppGraph.toys
                        if (ctrl._state.value.anyLive) {
                            val ffiToyEngine = ctrl.engine
                            if (ffiToyEngine != null) {
                                ffiToyEngine.hub.clearLive()
                            }
                        }
                    }
                }
                return
            }
        }
    }
}
