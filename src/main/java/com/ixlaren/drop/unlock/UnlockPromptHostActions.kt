/*
 * Gives IntegrationsViewModel short actions that mostly forward to shared services in AppGraph or
 * reset its own flow state; reconnecting toys holds the toys lock across its engine check and
 * reconfigure calls.
 */
package com.ixlaren.drop.unlock

import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.online.NotificationsRepository
import com.ixlaren.drop.toys.ToyConnector
import com.ixlaren.drop.toys.ToyEngineConfig
import com.ixlaren.drop.toys.toFfi
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
import kotlinx.coroutines.launch

internal fun IntegrationsViewModel.scanToys() {
    AppGraph.toys.scan()
}

// Restarts the toy engine; a running engine is bounced by switching its connector off and back on.
internal fun IntegrationsViewModel.reconnectToys() {
    val toys = AppGraph.toys
    // Nothing happens while intifaceEnabled is false in the current toy settings.
    if (toys.current.intifaceEnabled) {
        toys.arm()
        synchronized(toys.lock) {
            toys.dropIfDead()
            val engine = toys.engine
            val engineConfig = toys.engineConfig
            if (engine != null && engineConfig != null) {
                // Keeping the known list in the Off config changes only the connector; the next
                // call restores the saved config.
                engine.hub.reconfigure(ToyEngineConfig(ToyConnector.Off, engineConfig.known).toFfi())
                engine.hub.reconfigure(engineConfig.toFfi())
            } else {
                // When either engine or engineConfig is null, a fresh engine starts from
                // wantedConfig.
                toys.startEngine(toys.wantedConfig())
            }
        }
    }
}

internal fun IntegrationsViewModel.stopToys() {
    AppGraph.toys.stopOwn()
}

internal fun IntegrationsViewModel.refreshOpenShock() {
    val client = openShock
    if (client != null) {
        // Without a client nothing is launched.
        viewModelScope.launch { client.refresh() }
    }
}

internal fun IntegrationsViewModel.dismissNewKey() {
    val body = getKeys().stateFlow
    body.value = body.value.copy(created = null)
}

internal fun IntegrationsViewModel.disconnectChaster() {
    AppGraph.chaster.disconnect()
}

internal fun NotificationsRepository.closeSheet() {
    _sheetOpen.value = false
}
