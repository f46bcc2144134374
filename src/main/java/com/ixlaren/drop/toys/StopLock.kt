/*
 * Pairs a millisecond deadline, untilMs, with the by label.
 */
package com.ixlaren.drop.toys

data class StopLock(val untilMs: Long, val by: String)
