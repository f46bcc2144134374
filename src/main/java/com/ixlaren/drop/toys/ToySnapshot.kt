package com.ixlaren.drop.toys

/** The toy-side state snapshot. */
data class ToySnapshot(
    val connectorUp: Boolean = false,
    val scanning: Boolean = false,
    val searching: Boolean = false,
    val devices: List<ToyDevice> = emptyList(),
    val kinds: List<KindState> = emptyList(), // one row per mover kind
    val error: String? = null,
) {
    val anyLive: Boolean get() = kinds.any { it.live > 0 }
    val connected: List<ToyDevice> get() = devices.filter { it.connected }
    /**
     * A row whose toys count is zero yields null, the same as a missing row, so callers treat
     * empty kinds as absent.
     */
    fun kind(kind: ToyKind): KindState? = kinds.firstOrNull { it.kind == kind && it.toys > 0 }

    /** True when some live kind was last moved by someone other than you. */
    val liveFromOthers: Boolean
        get() = kinds.any { it.live > 0 && it.last?.source != MoverSource.You }
}
