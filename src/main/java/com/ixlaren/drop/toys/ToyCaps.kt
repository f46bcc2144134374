package com.ixlaren.drop.toys

/** Capability level per toy kind, plus shock intensity and shock duration. */
data class ToyCaps(val vibrate: Int, val thrust: Int, val rotate: Int, val squeeze: Int, val shock: Int, val shockMs: Long) {
    /**
     * Shock is not a ToyKind, so shock and shockMs are read directly and never through this.
     */
    fun of(kind: ToyKind): Int = when (kind) {
        ToyKind.Vibrate -> vibrate
        ToyKind.Thrust -> thrust
        ToyKind.Rotate -> rotate
        ToyKind.Squeeze -> squeeze
    }
}
