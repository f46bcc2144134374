package com.ixlaren.drop.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Shared text styles built once at class load.
 */
object FrostType {
    @JvmField val button: TextStyle
    @JvmField val display: TextStyle
    @JvmField val kicker: TextStyle
    @JvmField val mono: TextStyle
    @JvmField val navLabel: TextStyle
    @JvmField val sectionLabel: TextStyle
    @JvmField val tag: TextStyle
    @JvmField val value: TextStyle

    // The sans styles follow the active typography, so each read goes through FrostSans.
    val body: TextStyle get() = FrostSans.styles.body
    val note: TextStyle get() = FrostSans.styles.note
    val small: TextStyle get() = FrostSans.styles.small
    val caption: TextStyle get() = FrostSans.styles.small
    val fieldLabel: TextStyle get() = FrostSans.styles.note

    init {
        val sp = 24.sp
        // Line height 29 is set only here, for the 24 sp display size; the last argument marks
        // which parameters take defaults and must change whenever an argument is added or dropped.
        display = TextStyle(fontSize = sp, fontWeight = FontWeight.Bold, fontFamily = Unbounded, letterSpacing = (-0.01).em, lineHeight = 29.sp)
        val sp2 = 11.sp
        // Weight 650 lies between SemiBold (600) and Bold (700).
        val fontWeight = FontWeight(650)
        sectionLabel = TextStyle(fontSize = sp2, fontWeight = fontWeight, fontFamily = Mono, letterSpacing = (0.1).em)
        val sp3 = 11.sp
        val fontWeight2 = FontWeight.SemiBold
        kicker = TextStyle(fontSize = sp3, fontWeight = fontWeight2, fontFamily = Mono, letterSpacing = (0.12).em)
        // Fractional sizes 10.5, 12.5 and 9.5 go through pack with the same unit constant each
        // time; keep that constant identical.
        val pack = TextUnit(10.5f, TextUnitType.Sp)
        // mono and value set no letter spacing, which is why their default mask differs from the
        // others.
        mono = TextStyle(fontSize = pack, fontWeight = fontWeight2, fontFamily = Mono)
        val sp4 = 12.sp
        value = TextStyle(fontSize = sp4, fontWeight = FontWeight.Medium, fontFamily = Mono)
        val pack2 = TextUnit(12.5f, TextUnitType.Sp)
        button = TextStyle(fontSize = pack2, fontWeight = fontWeight2, fontFamily = Mono, letterSpacing = (0.01).em)
        val pack3 = TextUnit(9.5f, TextUnitType.Sp)
        navLabel = TextStyle(fontSize = pack3, fontWeight = fontWeight2, fontFamily = Mono, letterSpacing = (0.06).em)
        val pack4 = TextUnit(9.5f, TextUnitType.Sp)
        tag = TextStyle(fontSize = pack4, fontWeight = FontWeight.Bold, fontFamily = Mono, letterSpacing = (0.08).em)
    }
}
