/*
 * Builds, or rebuilds, a row for editing a start and end time in seconds. Id 0 lays out two
 * SecondsInput fields, each followed by a small label. Every commit sends both ends to function,
 * and the handlers keep start no greater than end. Any other id reruns RangeRow with the same
 * captured arguments.
 */
package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlaren.drop.ui.settings.HintsLambda0
import com.ixlaren.drop.ui.theme.DropColors

/**
 * The public constructors differ in their parameter types and order, so the overload that is
 * called sets classId. The hint, value, otherValue, range and function are fixed for the life of
 * the object.
 */
@Suppress("UNCHECKED_CAST")
class GlitchImageControlsLambda5 private constructor(
    private val classId: Int,
    private val hint: String,
    private val value: Float,
    private val otherValue: Float,
    private val range: ClosedFloatingPointRange<Float>,
    private val function: (Float, Float) -> Unit,
) : Function2<Any?, Any?, Unit> {

    // Row content with the two seconds inputs
    constructor(
        value: Float,
        range: ClosedFloatingPointRange<Float>,
        function: (Float, Float) -> Unit,
        otherValue: Float,
        hint: String,
    ) : this(0, hint, value, otherValue, range, function)

    // Recomposes RangeRow; the last argument is ignored
    @Suppress("UNUSED_PARAMETER")
    constructor(
        hint: String,
        value: Float,
        otherValue: Float,
        range: ClosedFloatingPointRange<Float>,
        function: (Float, Float) -> Unit,
        i: Int,
    ) : this(1, hint, value, otherValue, range, function)

    override fun invoke(p1: Any?, p2: Any?) {
        when (classId) {
            0 -> {
                val composer = p1 as Composer
                // This changed-flag value passes unchanged to the content. The RangeRow branch
                // passes 1 instead.
                val intValue = p2 as Int
                val content: @Composable () -> Unit = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The handler is remembered with function and otherValue as keys, so it is
                        // rebuilt when either changes and clamps against the current end. For
                        // example, with end 4.0, committing start 6.0 gives newEnd = max(6.0, 4.0)
                        // = 6.0 and calls function(6.0, 6.0).
                        val isTarget = remember(function, otherValue) {
                            { newStart: Float ->
                                val newEnd = maxOf(newStart, otherValue)
                                function(newStart, newEnd)
                            }
                        }
                        // Both inputs share one range. Each attaches semantics built by
                        // HintsLambda0 from hint, remembered while hint is unchanged. The two
                        // fields pass different second arguments to it.
                        SecondsInput(
                            seconds = value,
                            range = range,
                            onCommit = isTarget,
                            modifier = Modifier
                                .width(60.dp)
                                .semantics(false, remember(hint) { HintsLambda0(hint, 10) })
                        )
                        Text("to", color = DropColors.Mut, fontSize = 11.sp)
                        // This handler mirrors the first, keyed on value. With start 3.0,
                        // committing end 1.5 gives newStart = min(3.0, 1.5) = 1.5 and calls
                        // function(1.5, 1.5).
                        val isTarget2 = remember(function, value) {
                            { newEnd: Float ->
                                val newStart = minOf(value, newEnd)
                                function(newStart, newEnd)
                            }
                        }
                        SecondsInput(
                            seconds = otherValue,
                            range = range,
                            onCommit = isTarget2,
                            modifier = Modifier
                                .width(60.dp)
                                .semantics(false, remember(hint) { HintsLambda0(hint, 8) })
                        )
                        Text("s", color = DropColors.Mut, fontSize = 11.sp)
                    }
                }
                // A composable lambda runs as (Composer, Int) -> Unit
                (content as (Composer, Int) -> Unit)(composer, intValue)
            }
            else -> {
                val composer = p1 as Composer
                // Here onChange receives function unchanged, and p2 is never read.
                val content: @Composable () -> Unit = {
                    RangeRow(
                        hint = hint,
                        value = value,
                        otherValue = otherValue,
                        range = range,
                        onChange = function
                    )
                }
                (content as (Composer, Int) -> Unit)(composer, 1)
            }
        }
    }
}
