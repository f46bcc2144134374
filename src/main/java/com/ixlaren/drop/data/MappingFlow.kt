/*
 * Wraps an upstream flow. Collecting it wraps the downstream collector in a MappingCollector whose
 * variant is picked from classId, then collects upstream into that wrapper.
 */
package com.ixlaren.drop.data

import com.ixlaren.drop.ui.MappingCollector

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappingFlow(
    private val upstream: Flow<Any?>,
    private val classId: Int,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Flow variants 0..4 use collector variants 3..7; any other id uses variant 8.
        val variant = when (classId) {
            0 -> 3
            1 -> 4
            2 -> 5
            3 -> 6
            4 -> 7
            else -> 8
        }
        // Each collect call builds a fresh MappingCollector, so concurrent collections never share
        // one.
        upstream.collect(MappingCollector(collector, variant))
    }
}
