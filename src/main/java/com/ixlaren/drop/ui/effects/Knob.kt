package com.ixlaren.drop.ui.effects

import java.util.Locale

// One tunable parameter, kept as a pure value model.
sealed interface Knob {
    val key: String

    /** A percentage. */
    data class Pct(override val key: String, val label: String) : Knob

    /** A seconds value over [range]. */
    data class Seconds(override val key: String, val label: String,
                       val range: ClosedFloatingPointRange<Float>) : Knob

    /** A number over [range], shown with [decimals] decimals and a [unit] suffix. [singularSuffix], if set,
     *  replaces [unit] when the formatted value reads exactly 1. */
    data class Num(override val key: String, val label: String, val range: ClosedFloatingPointRange<Float>,
                   val unit: String = "", val decimals: Int = 1, val step: Float = 0f,
                   val singularSuffix: String? = null, val log: Boolean = false,
                   val minimum: Float? = null, val required: Boolean = false) : Knob {
        /** Renders [v] with [decimals] decimals followed by the fitting unit. */
        fun format(v: Float): String {
            // This tests the rounded text, not v itself, so with dp = 1 both 0.96 and 1.04 print
            // "1.0" and take singularSuffix. Locale.US keeps a dot as the decimal mark, which
            // toFloatOrNull needs; a comma would give null and fall back to unit.
            val u = if (singularSuffix != null && String.format(Locale.US, "%.${decimals}f", v).toFloatOrNull() == 1f) singularSuffix else unit
            return String.format(Locale.US, "%.${decimals}f", v) + u
        }
    }

    /** A pixel size over [range]. */
    data class Px(override val key: String, val label: String,
                  val range: ClosedFloatingPointRange<Float>, val log: Boolean = false) : Knob

    /** A yes/no toggle. */
    data class Bool(override val key: String, val label: String) : Knob

    /** A text field of at most [maxLen] characters. */
    data class Text(
        val maxLen: Int = 200,
        override val key: String, val label: String,
        val multiline: Boolean = false,
    ) : Knob

    /** A colour. */
    data class Colour(override val key: String, val label: String, val autoOption: Boolean) : Knob

    /** A line count. */
    data class Lines(override val key: String, val label: String, val blanks: Boolean) : Knob

    /** A list of phrases, each at most [maxLen] characters. */
    data class Phrases(val label: String, val note: String, val required: Boolean = false) : Knob {
        /**
         * Every Phrases knob shares this key, so key alone never tells two of them apart.
         */
        override val key: String get() = "phrases"
        val maxLen: Int get() = 64

        // The fixed key and maxLen take part in the hash and the text form.
        override fun hashCode(): Int {
            // key and maxLen are constants, so mixing them in keeps equal objects hashing alike
            // under the generated equals, which compares only label, note and required.
            var result = key.hashCode()
            result = result * 31 + label.hashCode()
            result = result * 31 + maxLen
            result = result * 31 + required.hashCode()
            return result * 31 + note.hashCode()
        }

        override fun toString(): String =
            "Phrases(key=$key, label=$label, maxLen=$maxLen, required=$required, note=$note)"
    }

    /** An image asset; its label is fixed to "image". */
    object Asset : Knob {
        override val key: String get() = "asset"

        override fun equals(other: Any?): Boolean = this === other || other is Asset

        /**
         * Both parts are fixed, so every Asset reference yields the same hash.
         */
        override fun hashCode(): Int = key.hashCode() * 31 + "image".hashCode()

        override fun toString(): String = "Asset(key=asset, label=image)"
    }

    /** A pick from [options] (stored id to label), with an optional [description]. */
    data class Select(override val key: String, val label: String, val description: String? = null,
                      val options: List<Pair<String, String>>) : Knob
}
