package com.ixlaren.drop.core.model

/**
 * The text decoration presets, stored by [id] in an effect's `preset` param. The frame logic in
 * TextDecoration.kt keys on the declaration order, so entries are only ever appended. [animated]
 * presets change over time when their speed is above zero.
 */
enum class DecorationPreset(val id: String, val label: String, val animated: Boolean) {
    VioletHalo("violet_halo", "Violet halo", true),
    Jolt("jolt", "Jolt", true),
    Prism("prism", "Prism", true),
    Aurora("aurora", "Aurora", true),
    Sunset("sunset", "Sunset", true),
    Lagoon("lagoon", "Lagoon", true),
    PinkGlow("pink_glow", "Pink glow", false),
    MintGlow("mint_glow", "Mint glow", false),
    HollowHalo("hollow_halo", "Hollow halo", false),
    SoftHalo("soft_halo", "Soft halo", false),
    IceGlow("ice_glow", "Ice glow", false),
    FadeAway("fade_away", "Fade away", true),
    Pulse("pulse", "Pulse", true),
    Shrink("shrink", "Shrink", true),
    DropIn("drop_in", "Drop in", true),
    Reveal("reveal", "Reveal", true),
    Conceal("conceal", "Conceal", true),
    Gilded("gilded", "Gilded", false),
    Flicker("flicker", "Flicker", true),
    Sink("sink", "Sink", false),
    Spiral("spiral", "Spiral", true),
    Glitter("glitter", "Glitter", true),
    Pearl("pearl", "Pearl", false),
    Outline("outline", "Outline", false),
}
