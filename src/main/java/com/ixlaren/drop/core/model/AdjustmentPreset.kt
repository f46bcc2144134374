package com.ixlaren.drop.core.model

/** The text adjustment presets, stored by [id] in an effect's `preset` param. */
enum class AdjustmentPreset(val id: String, val label: String) {
    Italics("italics", "Italics"),
    Dim("dim", "Dim"),
    Blur("blur", "Blur"),
    FadeOut("fade_out", "Fade out"),
}
