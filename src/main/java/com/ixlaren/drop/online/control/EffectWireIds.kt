package com.ixlaren.drop.online.control

import com.ixlaren.drop.core.model.EffectIds

/** Effect ids as they appear on the desktop wire. */
object EffectWireIds {
    /**
     * Matched by exact string, so Android ids should go through toWire before a membership check.
     */
    val DESKTOP_BUILTINS: Set<String> = setOf(
        "spiral", "pixelate", "censor", "redacted",
        "flash", "glitch", "noise", "blur", "clear", "locked", "image", "chroma", "vhs", "scramble", "rings",
        "vortex", "pinwheel", "countdown", "type_to_unlock", "screen_shutdown", "dvd", "tunnel", "double_vision",
        "word_rain", "heartbeat", "strobe_clear", "browser", "glitch_label", "blur_label", "static_label", "matrix",
        "neon_grid", "stripy", "error_windows", "error_macos", "error_gnome", "caution_tape",
    )

    /** Maps an Android effect id to its desktop wire id. */
    fun toWire(androidId: String): String = EffectIds.toDesktop(androidId)
}
