package com.ixlaren.drop.effects

import java.util.LinkedHashMap

/** A thread-safe LRU map bounded by [maxBytes] as well as [maxEntries]. An
 *  entry whose size alone exceeds [maxBytes] is not cached, so one huge entry
 *  cannot evict every other entry. */
class ByteBudgetLru<V : Any>(
    val maxEntries: Int,
    val maxBytes: Long,
    val sizeOf: (V) -> Long,
) {
    /**
     * Access order is on, so get moves a key to the end and iteration starts at the least recently
     * used entry.
     */
    val map = LinkedHashMap<Any, V>(maxEntries + 1, 0.75f, true)
    var bytes = 0L

    @Synchronized fun get(key: Any): V? = map[key]

    @Synchronized fun put(key: Any, value: V) {
        val size = sizeOf(value)
        // The old value is removed first, so an oversized put still drops the existing entry.
        map.remove(key)?.let { bytes -= sizeOf(it) }
        if (size > maxBytes) return
        map[key] = value
        bytes += size
        val it = map.entries.iterator()
        while ((map.size > maxEntries || bytes > maxBytes) && it.hasNext()) {
            bytes -= sizeOf(it.next().value)
            it.remove()
        }
    }
}
