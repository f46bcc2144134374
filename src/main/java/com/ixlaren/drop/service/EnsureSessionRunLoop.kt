/*
 * Runs the service's session loop for the given runtime as a suspend call and returns only when
 * runSessionLoop returns.
 */
package com.ixlaren.drop.service

import com.ixlaren.drop.core.engine.EngineRuntime

/** Runs the session loop. */
internal class EnsureSessionRunLoop(
    private val service: DropService,
    private val runtime: EngineRuntime,
) {

    suspend operator fun invoke() {
        service.runSessionLoop(runtime)
    }
}
