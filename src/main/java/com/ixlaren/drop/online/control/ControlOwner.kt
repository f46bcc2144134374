package com.ixlaren.drop.online.control

/**
 * Who has taken Sub Control, the session it was taken in, and how.
 */
data class ControlOwner(
    val viewerId: String,
    val name: String,
    val controlSessionId: String,
    val via: String,
)
