/*
 * Computes one animation frame of a text decoration from its preset, the clock and a seed. A first
 * pass over the preset ordinal fills up to four font-size-scaled shadows and sometimes a fill. A
 * second pass adds motion, fill cycling and a tracking scale. That scale, weakened by amount,
 * becomes the foreground opacity and dims every shadow except for HollowHalo.
 */
package com.ixlaren.drop.core.model

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sign
import kotlin.math.sin

/**
 * Jolt windows for preset ordinal 1: each triple is a start point within the 3.7-beat cycle and
 * the x and y offsets, as fractions of font size, held for 0.15 beats from that start.
 */
val JOLTS = listOf(
    Triple(0.42, -0.045, 0.030),
    Triple(0.67, 0.060, -0.040),
    Triple(1.61, -0.040, -0.025),
    Triple(2.53, 0.050, 0.040),
    Triple(2.88, -0.025, 0.020),
)

internal fun FilterSpec.TextDecoration.evaluate(
    timeMs: Long,
    seed: Long,
    size: Float,
): DecorationFrame {
    val spec = bounded()
    val preset = spec.preset
    val speed = spec.speed
    val amount = spec.amount
    // With zero amount every effect would vanish, so the default frame is returned at once.
    if (amount == 0f) return DecorationFrame()

    // Non-finite sizes fall back to 24, and others are clamped to 1..96 so offsets and blur stay
    // bounded.
    val fontSize = if (size.isFinite()) size.coerceIn(1f, 96f) else 24f
    // Time is snapped to 1/60 s steps, then scaled by speed: 1000 ms at speed 2 gives beat 2.0,
    // and negative times count as 0.
    val beat = floor(timeMs.coerceAtLeast(0L) * 60.0 / 1_000.0) / 60.0 * speed
    // toULong turns negative seeds into unsigned values so the remainder stays non-negative; the
    // result lies in [0, 1), e.g. seed 1 gives 37/997.
    val seedPhase = ((seed.toULong() % 997uL) * 37uL % 997uL).toDouble() / 997.0
    val shadows = MutableList(4) { DecorationShadow() }
    var frame = DecorationFrame()

    // Offsets and blur are fractions of font size and, like opacity, scale with amount; unset
    // slots keep default shadows.
    fun shadow(
        index: Int,
        color: Int,
        blur: Float,
        opacity: Float,
        x: Float = 0f,
        y: Float = 0f,
    ) {
        shadows[index] = DecorationShadow(
            x * fontSize * amount,
            y * fontSize * amount,
            blur * fontSize * amount,
            opacity * amount,
            color,
        )
    }

    // Preset branches are keyed by the declaration order of DecorationPreset.
    when (preset.ordinal) {
        0, 1, 9 -> {
            shadow(0, -890709, .18f, .46f)
            shadow(1, -18335, .055f, .72f)
        }
        // Four shadows set a quarter turn apart around the text, alternating tight and wide blur.
        2 -> listOf(
            -11159054,
            -6853121,
            -890709,
            -11281757,
        ).forEachIndexed { index, color ->
            val angle = index * 1.5707964f
            shadow(
                index,
                color,
                if (index % 2 == 0) .07f else .16f,
                .52f,
                cos(angle) * .075f,
                sin(angle) * .075f,
            )
        }
        6, 8, 11, 12 -> {
            shadow(0, -6853121, .24f, .6f)
            shadow(1, -890709, .065f, .64f)
        }
        7 -> {
            shadow(0, -11281757, .24f, .6f)
            shadow(1, -6621997, .065f, .64f)
        }
        10 -> {
            shadow(0, -11159054, .24f, .5f)
            shadow(1, -18335, .035f, .95f)
        }
        17, 18 -> {
            shadow(0, -6853121, .30f, .58f, .05f, .09f)
            shadow(1, -890709, .12f, .70f, -.025f, .020f)
            shadow(2, -890709, .035f, .86f)
            shadow(3, -14620, .035f, .52f)
            frame = frame.copy(fillAmount = amount * .75f, palette = MutableList(4) { -15648 })
        }
        22 -> {
            shadow(0, -890709, .12f, .38f)
            shadow(1, -17191, .04f, .32f)
        }
        23 -> shadow(0, -11159054, .06f, .3f)
        else -> Unit
    }

    var trackingScale = 1f
    when (preset.ordinal) {
        0 -> {
            if (speed > 0f) frame = frame.copy(rotation = sin(phase(seedPhase * 4.8 + beat, 4.8) * 6.2831855f) * .038397245f * amount)
        }
        1 -> {
            if (speed > 0f) {
                // Position in the 3.7-beat cycle shifted by the seed, e.g. 0.5 falls in the first
                // jolt window [0.42, 0.57).
                var offset = (seedPhase * 3.7 + beat) % 3.7
                if (offset != 0.0 && sign(offset) != sign(3.7)) offset += 3.7
                JOLTS.forEach { (start, dx, dy) ->
                    if (offset >= start && offset < start + .15) {
                        frame = frame.copy(x = dx.toFloat() * fontSize * amount, y = dy.toFloat() * fontSize * amount)
                    }
                }
            }
            // Clears the colour of the second shadow set in the first pass.
            shadows[1] = shadows[1].copy(colour = 0)
        }
        2 -> {
            if (speed > 0f) {
                val angle = phase(beat, 3.8) * 6.2831855f
                frame = frame.copy(x = cos(angle) * fontSize * .065f * amount, y = sin(angle) * fontSize * .065f * amount)
            }
            frame = frame.copy(
                fillAmount = amount,
                palette = listOf(-11159054, -6853121, -890709, -4921113),
                fillPhase = phase(beat, 7.2),
            )
        }
        3, 4, 5 -> {
            frame = frame.copy(
                fillAmount = amount,
                palette = when (preset.ordinal) {
                    4 -> listOf(-890709, -420725, -6853121, -3770160)
                    5 -> listOf(-6853121, -8104227, -6853121, -11159054)
                    else -> listOf(-11159054, -11281757, -18335, -890709)
                },
                fillPhase = phase(beat, 6.4),
            )
        }
        // Zero tracking makes breathe equal 1 - amount.
        8 -> trackingScale = 0f
        11 -> if (speed > 0f) {
            trackingScale = 1f - smooth((beat - .7) / 1.1)
        }
        12 -> if (speed > 0f) {
            // Repeats every 4.6 beats: eases in over 1.1 beats, then eases out from beat 2.0 over
            // 1.15 beats.
            var cycle = beat % 4.6
            if (cycle != 0.0 && sign(cycle) != sign(4.6)) cycle += 4.6
            val rise = smooth(cycle / 1.1)
            trackingScale = (1f - smooth((cycle - 2.0) / 1.15)) * rise
        }
        13 -> if (speed > 0f) {
            val progress = smooth((beat - 1.35) / 1.85)
            trackingScale = 1f - progress
            frame = frame.copy(
                scale = 1f - progress * amount * .94f,
                fillAmount = smooth((beat - .9) / .45) * amount,
                palette = MutableList(4) { -6853121 },
            )
        }
        14 -> {
            // At speed 0 the entrance counts as finished; otherwise opacity eases in over 1.4
            // beats while scale loss and downward offset shrink with the remaining part.
            val opacity = if (speed == 0f) 1f else smooth(beat / 1.4)
            trackingScale = .76f * opacity
            val remaining = 1f - opacity
            frame = frame.copy(
                scale = 1f - amount * remaining * .06f,
                y = fontSize * .075f * amount * remaining,
            )
        }
        15 -> trackingScale = if (speed > 0f) smooth(beat / .9) else 1f
        16 -> if (speed > 0f) {
            trackingScale = 1f - smooth(beat / 1.2)
        }
        18 -> if (speed > 0f) {
            var flicker = beat % 2.8
            if (flicker != 0.0 && sign(flicker) != sign(2.8)) flicker += 2.8
            // Three short dips within each 2.8-beat cycle.
            trackingScale = when {
                flicker >= .65 && flicker < .83 -> .5f
                flicker >= .99 && flicker < 1.16 -> .72f
                flicker >= 2.19 && flicker < 2.42 -> .42f
                else -> 1f
            }
        }
        19 -> frame = frame.copy(y = fontSize * .09f * amount)
        20 -> frame = frame.copy(
            pattern = FillPattern.Spiral,
            fillAmount = amount,
            palette = listOf(-11159054, -6853121, -890709, -1322241),
            fillPhase = phase(beat, 5.2),
        )
        21 -> frame = frame.copy(
            pattern = FillPattern.Glitter,
            fillAmount = amount,
            palette = listOf(-18894, -961105, -890709, -6853121),
            fillPhase = phase(beat, 9.6),
        )
        22 -> frame = frame.copy(
            morphology = (fontSize * .012f).coerceAtMost(.8f) * amount,
            fillAmount = amount,
            palette = listOf(-355907, -15139, -2131537, -744239),
        )
        23 -> frame = frame.copy(
            morphology = (fontSize * .045f).coerceAtMost(2.5f) * amount,
        )
        else -> Unit
    }

    // Weakens the tracking scale by amount: tracking 0.5 with amount 0.8 gives 0.6.
    val breathe = 1f - (1f - trackingScale) * amount
    // HollowHalo keeps full-strength shadows while its foreground still fades.
    val dimmedShadows = if (preset != DecorationPreset.HollowHalo) {
        shadows.map { shadow ->
            shadow.copy(opacity = shadow.opacity * breathe)
        }
    } else {
        shadows
    }

    return frame.copy(foregroundOpacity = breathe, shadows = dimmedShadows)
}

/**
 * Wraps value into one period and returns the fraction in [0, 1), also for negatives: phase(-1.0,
 * 4.0) gives 0.75.
 */
internal fun phase(value: Double, period: Double): Float {
    var result = value % period
    if (result != 0.0 && sign(result) != sign(period)) result += period
    return (result / period).toFloat()
}

/**
 * Smoothstep on the clamped input: 0.25 gives 0.15625, and inputs outside 0..1 hold at the ends.
 */
internal fun smooth(value: Double): Float = value.coerceIn(0.0, 1.0).toFloat().let { it * it * (3f - 2f * it) }
