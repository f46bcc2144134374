package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The looks of a labelled censor. [id] is the built-in effect named after the style; [dialog]
 * marks the desktop error-dialog styles.
 *
 * Companion accessor; the serializer is built lazily on first call and then shared.
 */
@Serializable
enum class CensorStyle(val id: String, val dialog: Boolean = false) {
    @SerialName("glitch") Glitch("glitch_label"),
    @SerialName("blur") Blur("blur_label"),
    @SerialName("static") Static("static_label"),
    @SerialName("matrix") Matrix("matrix"),
    @SerialName("grid") Grid("neon_grid"),
    @SerialName("stripy") Stripy("stripy"),
    @SerialName("windows") Windows("error_windows", dialog = true),
    @SerialName("macos") Macos("error_macos", dialog = true),
    @SerialName("gnome") Gnome("error_gnome", dialog = true),
    @SerialName("caution_tape") CautionTape("caution_tape"),
}
