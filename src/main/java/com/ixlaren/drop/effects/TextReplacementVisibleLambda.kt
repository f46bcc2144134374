package com.ixlaren.drop.effects

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlaren.drop.core.model.ReplacementConfig

/** Reports replacement visibility: the live flag when animating, else the config's schedule at the elapsed time. */
class TextReplacementVisibleLambda(
    private val animate: Boolean,
    private val live: MutableState<Boolean>,
    private val config: ReplacementConfig,
    private val start: State<Float>,
    private val startOffset: Float,
    private val instance: Long
) : () -> Boolean {
    /**
     * Start is in seconds, and times 1000 gives the milliseconds config.visible takes. A start
     * before startOffset counts as 0 ms, and 1.25 s past the offset gives 1250 ms.
     */
    override fun invoke() = if (animate) live.value else config.visible(
        ((start.value - startOffset).coerceAtLeast(0f) * 1000.0).toLong(), instance
    )
}
