package com.ixlaren.drop.ui.market

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.online.OnlineStore.OnlineState
import com.ixlaren.drop.online.PuppyClickerMirror

/**
 * Whether the PuppyClicker level at a given index of [PuppyClickerMirror.LEVELS]
 * may be picked. Every level follows [agreed]; the "nothing" level is also
 * allowed while the current level is something other than "nothing".
 */
internal class TagInputAllowed(
    private val state: MutableState<OnlineState>,
    private val agreed: Boolean
) {
    operator fun invoke(index: Int): Boolean {
        val current = state.value.puppyclickerLevel
        val target = PuppyClickerMirror.LEVELS[index]
        // Without agreement, "nothing" can still be picked while another level is current; with
        // current "nothing" and agreed false it is refused.
        if (target == "nothing") {
            return agreed || current != "nothing"
        }
        return agreed
    }
}
