package com.ixlaren.drop.ui.effects

// one effect as the picker shows it
data class PickableEffect(
    val name: String,
    val label: String,
    val category: String,
    val risky: Boolean,
    val premium: Boolean,
    val enabled: Boolean,
    val installed: Boolean,
    val censor: Boolean,
    val custom: Boolean,
    val customised: Boolean,
    val type: String,
) {
    // enabled and installed, no category, type equal to the name
    constructor(name: String, label: String, censor: Boolean) : this(
        name, label, "", false, false, true, true, censor, false, false, name,
    )
}
