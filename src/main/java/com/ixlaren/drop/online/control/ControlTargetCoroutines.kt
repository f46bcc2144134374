/*
 * Suspend helpers for UI state producers and flows: some copy app-wide flows into a
 * ProduceStateScope, two emit the wall-clock time forever at fixed gaps, and the rest call the
 * engine runtime, effect library or model store. The object holds no state of its own.
 */
package com.ixlaren.drop.online.control

import androidx.compose.runtime.withFrameNanos
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.service.EngineGateway
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.data.CreatorSeals
import com.ixlaren.drop.data.resolveRenderedEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.FlowCollector
import androidx.compose.runtime.ProduceStateScope

object ControlTargetCoroutines {
    /**
     * Yields 0 when no engine runtime is available.
     */
    suspend fun stopOwned(s: String): Int = EngineGateway.runtime?.stopOwned(s) ?: 0

    suspend fun pumpFrames(scope: CoroutineScope) {
        // Runs until the scope goes inactive.
        while (scope.isActive) {
            withFrameNanos { }
        }
    }

    suspend fun resolveRenderedEffect(s: String): Any? = CreatorSeals.resolveRenderedEffect(s, null)

    suspend fun assetPathFor(s: String): Any? = AppGraph.effectLibrary.assetPath(s)
    suspend fun emitEverySecond(collector: FlowCollector<Long>) {
        // Loops forever, so only cancellation at emit or delay ends it.
        while (true) {
            collector.emit(System.currentTimeMillis())
            delay(1000)
        }
    }

    suspend fun collectSettings(scope: ProduceStateScope<Any?>) {
        AppGraph.settingsRepository.settings.collect { scope.value = it }
    }

    suspend fun emitEveryThirtySeconds(collector: FlowCollector<Long>) {
        while (true) {
            collector.emit(System.currentTimeMillis())
            delay(30_000)
        }
    }

    suspend fun ensureNsfwModel() {
        // Any failure from ensure is discarded.
        runCatching { AppGraph.nsfwModelStore.ensure() }
    }

    suspend fun collectOnlineState(scope: ProduceStateScope<Any?>) {
        AppGraph.onlineStore.state.collect { scope.value = it }
    }

    /**
     * True once the service stops or reaches level label - 1; label 3 settles at level 2.
     */
    fun isSettled(
        state: ServiceState,
        label: Int,
    ): Boolean = !state.running || state.currentLevel == label - 1

    suspend fun collectOnlineStateDefault(scope: ProduceStateScope<Any?>) {
        AppGraph.onlineStore.state.collect { scope.value = it }
    }
}
