package com.ixlaren.drop.integrations

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.engine.EngineAction

/**
 * onAction is a suspend function, so implementations follow the suspend-function calling
 * convention.
 */
interface OutputIntegration {

    val id: String

    // the do-verbs this output integration owns
    val ownedDoVerbs: Set<String>

    // whether the output is enabled under the given settings
    fun isEnabled(state: SettingsRepository.Settings): Boolean

    // called when the session stops
    fun onSessionStopped()

    /**
     * Drive the output for one routed action.
     */
    suspend fun onAction(action: EngineAction)
}
