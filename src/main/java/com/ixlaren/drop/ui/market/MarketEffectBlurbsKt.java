package com.ixlaren.drop.ui.market;

import kotlin.Pair;
import kotlin.collections.MapsKt__MapsKt;

public abstract class MarketEffectBlurbsKt {
    // Short description of each effect, keyed by effect id.
    public static final Object EFFECT_BLURBS = MapsKt__MapsKt.mapOf(
        new Pair<>("glitch_label", "Animated glitch"),
        new Pair<>("blur_label", "Blurred text censor"),
        new Pair<>("static_label", "Animated static"),
        new Pair<>("matrix", "Falling code"),
        new Pair<>("neon_grid", "Glowing grid"),
        new Pair<>("stripy", "Scrolling stripes"),
        new Pair<>("caution_tape", "Unrolling caution tape"),
        new Pair<>("error_windows", "Windows 2000 dialogs"),
        new Pair<>("error_macos", "macOS dialogs"),
        new Pair<>("error_gnome", "GNOME dialogs"),
        new Pair<>("censor_bar", "A solid bar over whatever tripped the rule."),
        new Pair<>("black_bar", "A solid bar over whatever tripped the rule."),
        new Pair<>("redacted_bar", "A black bar stamped [REDACTED]."),
        new Pair<>("pixelate", "Chunky mosaic blocks over the region."),
        new Pair<>("blur", "A soft out-of-focus wash."),
        new Pair<>("clear", "Wipes other effects off the area it covers, back to the plain " +
            "picture. It always wins."),
        new Pair<>("vhs", "Worn tape: scanlines, jitter and grain."),
        new Pair<>("hypno_spiral", "A slow-turning two-colour hypno spiral."),
        new Pair<>("glitch", "Torn strips and colour fringes."),
        new Pair<>("screen_noise", "Analogue static over the picture."),
        new Pair<>("flash_card", "A word flashed across the whole screen."),
        new Pair<>("locked", "A padlock card that says \u201cNot permitted\u201d."),
        new Pair<>("image_overlay", "Your own picture as the censor."),
        new Pair<>("chromatic_aberration", "A pulsing RGB colour split."),
        new Pair<>("scramble", "The region cut into tiles and reshuffled."),
        new Pair<>("hypno_rings", "Hypno rings drifting out from the centre, or in."),
        new Pair<>("hypno_vortex", "A tunnel of spiral bands pulled through the centre."),
        new Pair<>("hypno_pinwheel", "Curved blades turning about the centre."),
        new Pair<>("countdown", "A countdown card over a blurred screen."),
        new Pair<>("dvd_video", "Your text bouncing around the screen like a DVD screensaver."),
        new Pair<>("type_to_unlock", "The screen stays covered until you type a phrase."),
        new Pair<>("write_lines", "Type a phrase a set number of times to clear the screen."),
        new Pair<>("screen_shutdown", "Temporary screen access"),
        new Pair<>("tunnel_vision", "A breathing dark tunnel that narrows your view, on the " +
            "centre or wherever a chosen word or body part was last seen."),
        new Pair<>("double_vision", "The screen seen through unfocused eyes: two ghosts " +
            "drifting apart."),
        new Pair<>("word_rain", "Your word raining down the screen in broken streams."),
        new Pair<>("heartbeat", "The screen pulses to a heartbeat, with an optional thump " +
            "you can hear."),
        new Pair<>("strobe_clear", "Strobes the plain screen through your effects at a set rate."),
        new Pair<>("video_overlay", "Placeholder until video decode arrives, drawn as screen noise.")
    );
}
