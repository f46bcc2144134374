package com.ixlaren.drop.core.model

import kotlinx.serialization.Serializable

/** A color stored as `#rrggbb` or `#rrggbbaa`. */
@Serializable @JvmInline
value class HexColor(val value: String) {
    /** Parses [value] (`#rrggbb` or `#rrggbbaa`, case-insensitive) into ARGB.
     *  A `#rrggbb` gets a full-opaque alpha byte; a malformed string yields null. */
    fun argb(): Int? {
        val h = value.removePrefix("#")
        return try {
            when (h.length) {
                6 -> 0xFF000000.toInt() or h.toInt(16)
                // Alpha is stored last, so its two digits move to the top byte. For example,
                // #ff000080 gives 0x80FF0000.
                8 -> h.substring(0, 6).toInt(16) or (h.substring(6, 8).toInt(16) shl 24)
                else -> null
            }
        } catch (_: NumberFormatException) {
            null
        }
    }

    companion object {
        /** The canonical stored form: `#rrggbb` when fully opaque, else
         *  `#rrggbbaa`. RRGGBB is the low 24 ARGB bits, AA the high byte. */
        fun fromArgb(argb: Int): HexColor {
            val alpha = (argb ushr 24) and 0xFF
            val rgb = argb and 0xFFFFFF
            // %06x zero-pads and prints lowercase, so 0xFF0000FF becomes #0000ff.
            return HexColor(if (alpha == 0xFF) "#%06x".format(rgb) else "#%06x%02x".format(rgb, alpha))
        }
    }
}
