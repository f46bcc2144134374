package com.ixlaren.drop.online.control

/** An effect and the owner that started it, for "who started it" attribution. */
data class OwnedFx(
    val owner: ControlOwner,
    val name: String,
    val startedMs: Long,
)
