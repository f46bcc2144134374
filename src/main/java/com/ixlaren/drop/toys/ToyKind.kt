package com.ixlaren.drop.toys

/** The kinds of toy output; [wire] is the name stored and sent, [label] the one shown. */
enum class ToyKind(val wire: String, val label: String) {
    Vibrate("vibrate", "Vibrate"),
    Thrust("thrust", "Thrust"),
    Rotate("rotate", "Rotate"),
    Squeeze("squeeze", "Squeeze");

    companion object {
        /** The kind stored or sent as [wire], or null for an unknown name. */
        fun ofWire(wire: String?): ToyKind? = entries.firstOrNull { it.wire == wire }
    }
}
