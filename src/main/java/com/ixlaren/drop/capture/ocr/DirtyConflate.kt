package com.ixlaren.drop.capture.ocr

import com.ixlaren.drop.core.model.DropRect
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Conflates [this] like [conflate], but keeps the dirty rects of every value it drops: each value
 * comes out with the rects of all values since the previous one that came out.
 */
fun <T : Any> Flow<T>.conflateDirty(dirtyOf: (T) -> List<DropRect>): Flow<Pair<T, List<DropRect>>> = flow {
  val seq = Ref.LongRef()
  val lock = Any()
  // (sequence number, rects) of every value tagged so far and not yet drained.
  val pending = ArrayDeque<Any>()
  @Suppress("UNCHECKED_CAST")
  DirtyConflateInlinedFlow(this@conflateDirty as Flow<Any>, seq, dirtyOf as (Any) -> List<DropRect>, lock, pending)
    .conflate()
    .map { value ->
      val (at, payload) = value as Pair<*, *>
      val dirty = synchronized(lock) {
        buildList {
          while (true) {
            val head = pending.firstOrNull() as Pair<*, *>? ?: break
            if (head.first as Long > at as Long) break
            @Suppress("UNCHECKED_CAST")
            addAll((pending.removeFirst() as Pair<*, *>).second as List<DropRect>)
          }
        }
      }
      @Suppress("UNCHECKED_CAST")
      (payload as T) to dirty
    }
    .collect { emit(it) }
}
