/*
 * Copies each value a Flow emits into a Compose produceState scope; the constructor's kind picks
 * the conversion: 0 casts to Settings, 1 and 2 pass through, 3 casts to OnlineState, others store
 * only signedIn.
 */
package com.ixlaren.drop.ui

import androidx.compose.runtime.ProduceStateScope
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.online.OnlineStore
import kotlinx.coroutines.flow.FlowCollector

// Collects a Flow into a Compose `produceState` scope.
class ProduceStateCollector(
    private val produceState: ProduceStateScope<Any?>,
    private val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            // A value of another type makes this cast throw ClassCastException inside emit.
            0 -> produceState.value = value as SettingsRepository.Settings
            1 -> produceState.value = value
            2 -> produceState.value = value
            3 -> produceState.value = value as OnlineStore.OnlineState
            else -> produceState.value = (value as OnlineStore.OnlineState).signedIn
        }
    }
}
