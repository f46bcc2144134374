package com.ixlaren.drop.ui.control.toys

import com.ixlaren.drop.ui.components.SliderTicks

/**
 * Slider change handler. When [ticksOn], it plays a tick as the value crosses a multiple of 5. raw
 * is always passed on to [onChange].
 */
class ToyRowsLambda3(val ticksOn: Boolean, val ticks: SliderTicks, val value: Float, val onChange: (Float) -> Unit) : Function1<Float, Unit> {

    override fun invoke(raw: Float) {
        if (ticksOn) {
            val rounded = raw.toInt()
            val prevL = ticks.last
            // With no previous value stored, compare against the
            // value the row shows
            val prev = prevL ?: value.toInt()
            // The multiple of 5 crossed since the previous value,
            // if any
            val end = when {
                // Example: from 12, rounded 17 gives 15. From 12, rounded 21 gives only 20. From
                // 12, rounded 14 gives 10, which is not above 12, so no mark.
                rounded > prev -> ((rounded / 5) * 5)
                    .takeIf { it > prev }
                // Example: from 18, rounded 13 gives 15. From 18, rounded 16 gives 20, which is
                // not below 18, so no mark.
                rounded < prev -> (((rounded + 4) / 5) * 5)
                    .takeIf { it < prev }
                else -> null
            }
            // This is stored even when no tick plays, so the next change compares against this
            // value.
            ticks.last = rounded
            if (end != null && end != ticks.mark) {
                ticks.mark = end
                val now = ticks.nowMs()
                val mustPlay = end == 0 || end == 100
                // 0 and 100 always tick; other steps at most once
                // every 33 ms
                if (mustPlay || now - ticks.tickedAt >= 33L) {
                    ticks.tickedAt = now
                    ticks.play(if (mustPlay) SliderTicks.Tick.End else SliderTicks.Tick.Step)
                }
            }
        }
        onChange.invoke(raw)
    }

}
