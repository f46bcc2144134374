package com.ixlaren.drop.online

/** The itch.io account state: availability, ownership, link and the store page to buy from. */
data class ItchState(
    val available: Boolean,
    val owned: Boolean,
    val linked: Boolean,
    val username: String,
    val linkedAt: Long?,
    val buyUrl: String,
)
