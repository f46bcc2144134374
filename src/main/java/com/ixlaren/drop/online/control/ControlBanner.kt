package com.ixlaren.drop.online.control

/**
 * The banner currently on screen: who sent it, what it says and when it ends (wall clock).
 * Banners with the same sender, text and end time compare equal.
 */
data class ControlBanner(val from: String, val text: String, val endsAtMs: Long)
