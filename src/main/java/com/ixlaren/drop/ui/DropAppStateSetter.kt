/*
 * Routes each call to one of 29 numbered updates chosen by classId, so a single callback type can
 * serve many inputs that each own one MutableState. Most branches cast the argument to the type
 * that branch expects, optionally trims or filters it, writes it to state and return Unit.
 * Branches 9 and 10 instead only read state and return a computed Boolean or String. A classId
 * outside 0 to 28 falls to the last branch, which stores the argument as a String. A wrong
 * argument type for the chosen branch makes its cast throw ClassCastException.
 */
package com.ixlaren.drop.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.toys.ToyCaps
import com.ixlaren.drop.ui.components.DurationUnit
import com.ixlaren.drop.ui.onboarding.SetupExit
import com.ixlaren.drop.ui.onboarding.SetupPath
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Shared single-argument callback; [classId] selects which update of [state] runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
class DropAppStateSetter(
    @JvmField val classId: Int,
    @JvmField val state: MutableState<Any?>,
) : (Any?) -> Any? {

    /**
     * The classId is fixed at construction, so every call to one instance always takes the same
     * branch.
     */
    override fun invoke(obj: Any?): Any? {
        val i = this.classId
        val mutableState = this.state
        when (i) {
            0 -> {
                mutableState.value = obj as SetupExit
                return Unit
            }
            1 -> {
                mutableState.value = obj as IntSize
                return Unit
            }
            2 -> {
                mutableState.value = obj as IntSize
                return Unit
            }
            3 -> {
                mutableState.value = Overlay.Account(obj as String)
                return Unit
            }
            4 -> {
                // Only true clears the state; false leaves the current value in place.
                if (obj as Boolean) {
                    mutableState.value = null
                }
                return Unit
            }
            5 -> {
                // take keeps at most the first 1000 characters; shorter text is stored unchanged.
                mutableState.value = (obj as String).take(1000)
                return Unit
            }
            6 -> {
                mutableState.value = obj as String
                return Unit
            }
            7 -> {
                mutableState.value = obj as String
                return Unit
            }
            8 -> {
                // Keeps only the digits, at most six of them.
                val text = obj as String
                // Every non-digit is removed before truncating, so "12-34 56a789" becomes
                // "123456".
                val sb = StringBuilder()
                for (index in 0 until text.length) {
                    val ch = text[index]
                    if (Character.isDigit(ch)) {
                        sb.append(ch)
                    }
                }
                val digits = sb.toString()
                mutableState.value = digits.take(6)
                return Unit
            }
            9 -> {
                // Nothing is written here; state must already hold a Boolean.
                val keepOpen = mutableState.value as Boolean
                val settledValue = obj as SheetValue
                // Returns true unless state is false and the settled value is Hidden.
                return keepOpen || settledValue != SheetValue.Hidden
            }
            10 -> {
                // Formats a millisecond value in the selected unit, dropping trailing zeros.
                val millis = obj as Long?
                var formatted: String? = null
                if (millis != null) {
                    // State must hold a DurationUnit, whose factorMs divides the milliseconds; a
                    // null argument skips all of this and yields "".
                    val durationUnit = mutableState.value as DurationUnit
                    val value = millis.toDouble() / durationUnit.factorMs
                    // Rounds to two decimals: with factorMs 1000, 1234 ms gives 1.234, which
                    // becomes 1.23.
                    val rounded = (100 * value).roundToLong() / 100.0
                    if (rounded <= 0.0) {
                        // Values that round to zero or below are printed with six decimals
                        // instead, so 3 ms at factor 1000 gives "0.003000", trimmed to "0.003".
                        formatted = String.format(Locale.US, "%.6f", value)
                        formatted = formatted.trimEnd('0').trimEnd('.')
                    } else if (rounded % 1.0 == 0.0) {
                        // Whole numbers print with no decimal point: 2000 ms at factor 1000 gives
                        // "2".
                        formatted = rounded.toLong().toString()
                    } else {
                        formatted = String.format(Locale.US, "%.2f", rounded)
                        // 1500 ms at factor 1000 prints "1.50", and trimming the zero leaves
                        // "1.5".
                        formatted = formatted.trimEnd('0').trimEnd('.')
                    }
                }
                return formatted ?: ""
            }
            11 -> {
                mutableState.value = obj as String
                return Unit
            }
            12 -> {
                // Replaces only the shock field of the current ToyCaps with the slider value
                // rounded to the nearest whole number.
                mutableState.value = (mutableState.value as ToyCaps).copy(shock = (obj as Float).roundToInt())
                return Unit
            }
            13 -> {
                // Snaps to a multiple of 500: 1240 gives 2.48, which rounds to 2 and then to 1000;
                // 1250 gives 2.5, which rounds to 3 and then to 1500.
                mutableState.value = (mutableState.value as ToyCaps).copy(shockMs = ((obj as Float) / 500L).roundToLong() * 500L)
                return Unit
            }
            14 -> {
                val floatValue = obj as Float
                // Values below 1.0 are raised to 1.0, so the state never drops under that floor.
                mutableState.value = if (floatValue < 1.0f) 1.0f else floatValue
                return Unit
            }
            15 -> {
                // Stores the result of params() rather than the spec itself.
                mutableState.value = (obj as GlitchImageSpec).params()
                return Unit
            }
            16 -> {
                mutableState.value = obj as String
                return Unit
            }
            17 -> {
                mutableState.value = obj as EffectSpec
                return Unit
            }
            18 -> {
                // Accepts up to 12 characters of digits with at most one decimal point.
                val next = obj as String
                // A string that is too long or has any other character, such as "-1", is ignored
                // entirely rather than trimmed.
                if (next.length <= 12 && next.all { Character.isDigit(it) || it == '.' }) {
                    val dots = next.count { it == '.' }
                    // "12.5" is accepted, while "1.2.3" is rejected and the previous value stays.
                    if (dots <= 1) {
                        mutableState.value = next
                    }
                }
                return Unit
            }
            19 -> {
                mutableState.value = (obj as String).take(240)
                return Unit
            }
            20 -> {
                mutableState.value = (obj as String).take(40)
                return Unit
            }
            21 -> {
                mutableState.value = (obj as String).take(80)
                return Unit
            }
            22 -> {
                // Lowercasing happens before the cut to 24 characters.
                val lowerCase = (obj as String).lowercase(Locale.US)
                mutableState.value = lowerCase.take(24)
                return Unit
            }
            23 -> {
                mutableState.value = obj as String
                return Unit
            }
            24 -> {
                mutableState.value = obj as Boolean
                return Unit
            }
            25 -> {
                mutableState.value = obj as Int
                return Unit
            }
            26 -> {
                mutableState.value = (obj as String).take(40)
                return Unit
            }
            27 -> {
                mutableState.value = obj as SetupPath
                return Unit
            }
            28 -> {
                mutableState.value = obj as Presets.Preset
                return Unit
            }
            else -> {
                // Any classId not listed above lands here, including negative ones.
                mutableState.value = obj as String
                return Unit
            }
        }
    }
}
