/*
 * A name with two millisecond durations: the gap, and the time until ready.
 */
package com.ixlaren.drop.toys

data class ShockInfo(val name: String, val gapMs: Long, val readyInMs: Long)
