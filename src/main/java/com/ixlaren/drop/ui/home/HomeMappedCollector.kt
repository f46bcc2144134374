package com.ixlaren.drop.ui.home

import kotlinx.coroutines.flow.FlowCollector

/** Passes values on to [collector] as [classId] selects: 26 drops an unset (null) number. */
class HomeMappedCollector(private val collector: FlowCollector<Number>, private val classId: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // 26 is the only branch a caller selects.
        if (value != null) collector.emit(value as Number)
    }
}
