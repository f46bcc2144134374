package com.ixlaren.drop.online.control

/**
 * Banners with the same sender, text and end time compare equal.
 */
data class ControlBanner(val from: String, val text: String, val endsAtMs: Long)
