package com.ixlaren.drop.core.model

/** The text dynamics presets; each [id] is also a built-in effect of type text_dynamics. */
enum class DynamicsPreset(val id: String, val label: String) {
    Physics("physics", "Physics"),
    Mushroom("mushroom", "Mushroom"),
    TurnToGlitter("turn_to_glitter", "Turn to glitter"),
}
