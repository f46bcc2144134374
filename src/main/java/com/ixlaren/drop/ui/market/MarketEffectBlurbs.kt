package com.ixlaren.drop.ui.market

// Short description of each effect, keyed by effect id.
val EFFECT_BLURBS: Map<String, String> = mapOf(
    "glitch_label" to "Animated glitch",
    "blur_label" to "Blurred text censor",
    "static_label" to "Animated static",
    "matrix" to "Falling code",
    "neon_grid" to "Glowing grid",
    "stripy" to "Scrolling stripes",
    "caution_tape" to "Unrolling caution tape",
    "error_windows" to "Windows 2000 dialogs",
    "error_macos" to "macOS dialogs",
    "error_gnome" to "GNOME dialogs",
    "censor_bar" to "A solid bar over whatever tripped the rule.",
    "black_bar" to "A solid bar over whatever tripped the rule.",
    "redacted_bar" to "A black bar stamped [REDACTED].",
    "pixelate" to "Chunky mosaic blocks over the region.",
    "blur" to "A soft out-of-focus wash.",
    "clear" to "Wipes other effects off the area it covers, back to the plain " +
        "picture. It always wins.",
    "vhs" to "Worn tape: scanlines, jitter and grain.",
    "hypno_spiral" to "A slow-turning two-colour hypno spiral.",
    "glitch" to "Torn strips and colour fringes.",
    "screen_noise" to "Analogue static over the picture.",
    "flash_card" to "A word flashed across the whole screen.",
    "locked" to "A padlock card that says \u201cNot permitted\u201d.",
    "image_overlay" to "Your own picture as the censor.",
    "chromatic_aberration" to "A pulsing RGB colour split.",
    "scramble" to "The region cut into tiles and reshuffled.",
    "hypno_rings" to "Hypno rings drifting out from the centre, or in.",
    "hypno_vortex" to "A tunnel of spiral bands pulled through the centre.",
    "hypno_pinwheel" to "Curved blades turning about the centre.",
    "countdown" to "A countdown card over a blurred screen.",
    "dvd_video" to "Your text bouncing around the screen like a DVD screensaver.",
    "type_to_unlock" to "The screen stays covered until you type a phrase.",
    "write_lines" to "Type a phrase a set number of times to clear the screen.",
    "screen_shutdown" to "Temporary screen access",
    "tunnel_vision" to "A breathing dark tunnel that narrows your view, on the " +
        "centre or wherever a chosen word or body part was last seen.",
    "double_vision" to "The screen seen through unfocused eyes: two ghosts " +
        "drifting apart.",
    "word_rain" to "Your word raining down the screen in broken streams.",
    "heartbeat" to "The screen pulses to a heartbeat, with an optional thump " +
        "you can hear.",
    "strobe_clear" to "Strobes the plain screen through your effects at a set rate.",
    "video_overlay" to "Placeholder until video decode arrives, drawn as screen noise."
)
