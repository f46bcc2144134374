package com.ixlaren.drop.capture.ocr

import com.ixlaren.drop.capture.MaskLatchGuardCollector
import com.ixlaren.drop.core.model.DropRect
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes upstream values through a collector that shares [seq], [lock] and [pending] with the conflation. */
class DirtyConflateInlinedFlow(
    private val upstream: Flow<Any>,
    private val seq: Ref.LongRef,
    private val dirtyOf: (Any) -> List<DropRect>,
    private val lock: Any,
    private val pending: ArrayDeque<Any>,
) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) {
        // Each collect builds a new guard over the shared seq, lock and pending, so every
        // collector works on the same queue.
        val guard = MaskLatchGuardCollector(collector, seq, dirtyOf, lock, pending, 1)
        upstream.collect(guard)
    }
}
