package com.ixlaren.drop.core.model

/**
 * All six fields have defaults, so WordRain() yields a complete spec.
 */
data class WordRain(
    val word: String = "obey",
    val font: String = "sans",
    val size: Float = 32f,
    val colour: HexColor = HexColor("#00ff46"),
    val speed: Float = 1f,
    val density: Float = 0.7f
) : EffectSpec
