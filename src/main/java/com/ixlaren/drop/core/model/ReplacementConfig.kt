package com.ixlaren.drop.core.model

/**
 * A replacement block.
 *
 * Time-based and deterministic: elapsed time is split into frames of
 * [minIntervalMs] + [maxIntervalMs]; each frame gets a hashed interval in
 * [minIntervalMs]..[maxIntervalMs], and the block is shown for [visibleMs]
 * at the start of each frame after the first and after that interval.
 */
data class ReplacementConfig(
    val mode: ReplacementMode,
    val minIntervalMs: Long,
    val maxIntervalMs: Long,
    val visibleMs: Long,
    val amount: Float,
) {
    /** True when the block flashes. */
    val animated: Boolean get() = amount > 0f && mode == ReplacementMode.Flash

    /** The offset into the current frame and the frame's hashed interval. */
    fun phase(timeMs: Long, seed: Long): Pair<Long, Long> {
        // Keep span positive and maxIntervalMs at least minIntervalMs, or the division and
        // remainder below can throw.
        val span = minIntervalMs + maxIntervalMs
        val t = if (timeMs < 0L) 0L else timeMs
        val frame = t / span
        // SplitMix64 finalizer.
        var z = seed + frame * -0x61c8864680b583ebL
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        z = z xor (z ushr 31)
        val offset = if (t < 0L) 0L else t % span
        val width = maxIntervalMs - minIntervalMs + 1L
        // The unsigned remainder stays in 0 to width minus 1 even for negative z; min 1000 and max
        // 3000 give 1000..3000.
        val interval = java.lang.Long.remainderUnsigned(z, width) + minIntervalMs
        return offset to interval
    }

    /** Whether the block is visible at [timeMs]. */
    fun visible(timeMs: Long, seed: Long): Boolean {
        if (amount == 0f) return false
        if (mode == ReplacementMode.Font) return true
        val (offset, interval) = phase(timeMs, seed)
        val span = minIntervalMs + maxIntervalMs
        // From the second frame on, each frame's first visibleMs also shows; span 4000 and
        // visibleMs 200 make 4100 visible.
        if (timeMs >= span && offset < visibleMs) return true
        return offset >= interval && offset - interval < visibleMs
    }
}
