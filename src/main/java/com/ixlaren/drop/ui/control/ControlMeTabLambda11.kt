package com.ixlaren.drop.ui.control

/**
 * Whether the access-level option at an index can be picked: every option
 * follows [enabled], and "nothing" is also allowed when [canTurnOff] is set.
 */
class ControlMeTabLambda11(private val canTurnOff: Boolean, private val enabled: Boolean) : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean {
        // [index] must lie within LEVELS (0..2), or the lookup throws.
        val isOff = ControlFormat.LEVELS[index] == "nothing"
        var allowed = enabled
        if (isOff) {
            // With canTurnOff set, "nothing" stays pickable even when every other option is
            // disabled.
            allowed = canTurnOff || enabled
        }
        return allowed
    }
}
