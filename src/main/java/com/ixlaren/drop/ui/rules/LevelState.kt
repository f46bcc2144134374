package com.ixlaren.drop.ui.rules

/** Where a level stands against the session's current level: its badge [label] and the [tip] screen readers read. */
enum class LevelState(val label: String, val tip: String) {
    Current("current", "The session is on this level; its rules run"),
    Active("passed", "The session has climbed past this level"),
    Dormant("ahead", "The session hasn't reached this level yet"),
}
