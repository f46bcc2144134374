package com.ixlaren.drop.service

import com.ixlaren.drop.integrations.OutputIntegration
import kotlinx.coroutines.CoroutineScope

/**
 * The output integrations a session hands the engine's actions to (ActionSink), on [scope] while
 * [active]: from [start] to [stop].
 */
class IntegrationDispatch(private val scope: CoroutineScope, integrations: List<*>) {
    val outputs: List<OutputIntegration> = integrations.filterIsInstance<OutputIntegration>()

    var active: CoroutineScope? = null
        private set

    fun start() {
        active = scope
    }

    /** Ends dispatch; each output hears that the session stopped. */
    fun stop() {
        if (active == null) return
        active = null
        outputs.forEach { it.onSessionStopped() }
    }
}
