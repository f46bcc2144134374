/*
 * Suspends while collecting the runtime's action flow and passes each batch to one ActionSink
 * created for this call.
 */
package com.ixlaren.drop.service

import com.ixlaren.drop.core.engine.EngineRuntime

/** Collects engine actions into [ActionSink]. */
internal class EnsureSessionActionsCollector(
    private val service: DropService,
    private val runtime: EngineRuntime,
) {

    suspend operator fun invoke() {
        runtime.actions.collect(ActionSink(service))
    }
}
