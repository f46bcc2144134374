/*
 * Per-kind status copied from the native hub: counts, levels and movers.
 */
package com.ixlaren.drop.toys

data class KindState(
    val kind: ToyKind,
    val toys: Int,
    val level: Int,
    val live: Int,
    val floor: Int,
    val last: ToyMover?,
    val movers: List<ToyMover>,
)
