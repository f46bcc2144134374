package com.ixlaren.drop.service

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.capture.DetectionFrame

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.merge

/**
 * flatMapLatest body: resolves the detection sources for the profile, publishes the smallest
 * frame interval among them, and emits the merged events of all sources.
 */
class DetectorFlatMapLatest(private val takeover: StateFlow<Boolean>, private val detectorIntervalMs: MutableStateFlow<Long?>, private val detectionFrames: Flow<DetectionFrame>) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, p: Profile) {
        val sources = AppGraph.detectionSources(p, takeover)
        // Keeps the smallest frameIntervalMs among the sources; for example, sources at 33 ms and
        // 100 ms publish 33.
        var minIntervalMs: Long? = null
        for (element in sources) {
            val value = element.frameIntervalMs
            minIntervalMs = if (minIntervalMs != null) {
                if (minIntervalMs > value) value else minIntervalMs
            } else {
                value
            }
        }
        // null when sources is empty — an empty merge never emits anyway.
        detectorIntervalMs.value = minIntervalMs
        // Every source builds its events from the same detectionFrames flow, and merge interleaves
        // them as they arrive.
        val flows = ArrayList<Flow<Any?>>(sources.size)
        for (source in sources) {
            flows.add(source.events(detectionFrames))
        }
        collector.emitAll(merge(*flows.toTypedArray()))
    }
}
