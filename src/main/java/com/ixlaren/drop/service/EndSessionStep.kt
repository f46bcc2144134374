package com.ixlaren.drop.service

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.engine.EngineRuntime
import com.ixlaren.drop.ui.MappedFlow
import com.ixlaren.drop.ui.home.HomeMappedCollector

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Session coroutine bodies chosen by [classId]: 0 stops the runtime, 1 mirrors its live rules,
 * any other collects the distinct mapped settings into a handler bound to the runtime.
 */
class EndSessionStep(private val rt: EngineRuntime, private val classId: Int) {
    suspend fun run() {
        // Any classId other than 0 or 1 takes the settings branch, and distinctUntilChanged passes
        // the handler only changed mapped values.
        when (classId) {
            0 -> rt.stop()
            1 -> rt.liveRules.collect(EnsureSessionCollector.INSTANCE)
            else -> MappedFlow(AppGraph.settingsRepository.settings, 14).distinctUntilChanged().collect(HomeMappedCollector(UncoverAfterCollector(rt), 26))
        }
    }
}
