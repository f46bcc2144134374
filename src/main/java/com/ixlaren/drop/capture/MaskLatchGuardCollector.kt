package com.ixlaren.drop.capture

import com.ixlaren.drop.core.model.DropRect
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector picked by [classId]. 1: the tagging step of conflateDirty, which numbers each value,
 * queues its dirty rects under [lock] and passes (number, value) on.
 */
class MaskLatchGuardCollector(
  private val collector: FlowCollector<Any>,
  private val seq: Ref.LongRef,
  private val dirtyOf: (Any) -> List<DropRect>,
  private val lock: Any,
  private val pending: ArrayDeque<Any>,
  private val classId: Int,
) : FlowCollector<Any> {
  override suspend fun emit(value: Any) {
    val at = synchronized(lock) {
      seq.element += 1
      pending.addLast(seq.element to dirtyOf(value))
      seq.element
    }
    collector.emit(at to value)
  }
}
