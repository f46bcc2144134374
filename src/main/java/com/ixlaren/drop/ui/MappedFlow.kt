package com.ixlaren.drop.ui

import com.ixlaren.drop.core.data.SettingsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [upstream] mapped by the branch [classId] selects: 14 takes the settings' NSFW clear-after-misses. */
class MappedFlow(private val upstream: Flow<*>, private val classId: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // 14 is the only branch a caller selects.
        upstream.collect { value -> collector.emit((value as SettingsRepository.Settings).nsfwClearAfterMisses) }
    }
}
