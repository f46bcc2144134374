@file:OptIn(androidx.compose.ui.text.ExperimentalTextApi::class)

package com.ixlaren.drop.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.IxlaRen.SubControl.R

// Readable typefaces users can switch to. The bundled Atkinson Hyperlegible font is a
// variable font, so each weight is picked via variationSettings.
// OpenDyslexic ships as static Regular/Bold.
internal val OpenDyslexic: FontListFontFamily =
    FontFamily(
        Font(R.font.opendyslexic_regular, FontWeight.Normal),
        Font(R.font.opendyslexic_bold, FontWeight.Bold),
    ) as FontListFontFamily

/**
 * All weights share one resource; the variation axis matching each FontWeight selects the rendered
 * weight.
 */
internal val AtkinsonHyperlegible: FontListFontFamily =
    FontFamily(
        listOf(400, 500, 600, 700).map { w ->
            Font(
                resId = R.font.atkinson_hyperlegible_next,
                weight = FontWeight(w),
                variationSettings = FontVariation.Settings(FontVariation.weight(w)),
            )
        },
    ) as FontListFontFamily

// Readability adaptations layered over the theme styles: a font family, a minimum
// weight, and letter-spacing that scales with the text-size preference.
internal fun a11yFontFamily(id: String): FontListFontFamily? =
    when (id) {
        "opendyslexic" -> OpenDyslexic
        "atkinson" -> AtkinsonHyperlegible
        else -> null
    }

// Apply font + min-weight + letter-spacing and line height (scaled with text size). When no
// readability option is active (no family, weight 400, 100%) return the style
// unchanged, preserving the existing design.
internal fun TextStyle.a11yAdapt(
    family: FontListFontFamily?,
    minWeight: Int,
    textScale: Int,
): TextStyle {
    val base = this
    if (family == null && minWeight == 400 && textScale == 100) return base
    // Percent points from the 100% baseline. For example, 120 gives 20, so 0.024em extra spacing
    // and a 1.0534 line-height factor.
    val s = (textScale - 100).toFloat()
    // Letter-spacing contribution in em per percent of text-size change.
    val ls =
        s * 0.0012f
    // Line-height multiplier per the text-size slider.
    val lh =
        1f + s * 0.00267f
    val fontFamily = family ?: base.fontFamily
    // Only unset or Normal weights rise to minWeight; explicit ones like 650 stay. FontWeight
    // rejects values outside 1..1000.
    val fontWeight = if (base.fontWeight == null || base.fontWeight == FontWeight.Normal) FontWeight(minWeight) else base.fontWeight
    val fontSize = base.fontSize
    val letterSpacing =
        when {
            base.letterSpacing.type == androidx.compose.ui.unit.TextUnitType.Em -> (base.letterSpacing.value + ls).em
            // Sp spacing converts the em delta by font size: 13sp at 120% adds 0.312sp.
            base.letterSpacing.type == androidx.compose.ui.unit.TextUnitType.Sp && fontSize.type == androidx.compose.ui.unit.TextUnitType.Sp -> {
                (base.letterSpacing.value + ls * fontSize.value).sp
            }
            // Unspecified spacing changes only when text grows; a shrink leaves it unspecified.
            ls > 0f -> ls.em
            else -> base.letterSpacing
        }
    // Only sp line heights scale. For example, 19sp at 120% becomes about 20sp.
    val lineHeight =
        if (base.lineHeight.type != androidx.compose.ui.unit.TextUnitType.Sp) base.lineHeight else (base.lineHeight.value * lh).sp
    return base.copy(
        fontFamily = fontFamily,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        lineHeight = lineHeight,
    )
}
