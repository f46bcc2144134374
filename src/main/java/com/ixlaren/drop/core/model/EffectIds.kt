package com.ixlaren.drop.core.model

// Mapping between the desktop effect ids and the Android effect ids.
object EffectIds {
    val TO_ANDROID: Map<String, String> = mapOf(
        "spiral" to "hypno_spiral",
        "rings" to "hypno_rings",
        "vortex" to "hypno_vortex",
        "pinwheel" to "hypno_pinwheel",
        "noise" to "screen_noise",
        "chroma" to "chromatic_aberration",
        "censor" to "black_bar",
        "redacted" to "redacted_bar",
        "flash" to "flash_card",
        "dvd" to "dvd_video",
        "image" to "image_overlay",
        "tunnel" to "tunnel_vision",
        "browser" to "web_browser"
    )

    /**
     * Inverse of TO_ANDROID plus one extra alias, so both "black_bar" and "censor_bar" map back to
     * "censor".
     */
    val TO_DESKTOP: Map<String, String> =
        TO_ANDROID.entries.associate { (desktop, android) -> android to desktop } +
            ("censor_bar" to "censor")

    // Matches the exact name first, then falls back to the Android id that
    // the name maps to, if it has one.
    fun <T> find(entries: List<T>, name: String, nameOf: (T) -> String): T? {
        entries.firstOrNull { nameOf(it) == name }?.let { return it }
        // Only a desktop name with a different Android id gets a second lookup.
        val alias = toAndroid(name).takeIf { it != name }
        if (alias != null) {
            entries.firstOrNull { nameOf(it) == alias }?.let { return it }
        }
        return null
    }

    /**
     * Unknown ids pass through unchanged in both directions.
     */
    fun toAndroid(id: String): String = TO_ANDROID[id] ?: id
    fun toDesktop(id: String): String = TO_DESKTOP[id] ?: id
}
