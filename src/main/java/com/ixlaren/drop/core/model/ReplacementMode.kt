package com.ixlaren.drop.core.model

/** Font swaps the matched text's font; Flash flashes the replacement text now and then. */
enum class ReplacementMode(val id: String, val label: String) {
    Font("font", "Font"),
    Flash("flash", "Flash"),
}
