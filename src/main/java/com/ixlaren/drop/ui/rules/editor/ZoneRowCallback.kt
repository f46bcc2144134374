package com.ixlaren.drop.ui.rules.editor

import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.ZoneMode

/**
 * Converts a picked value before forwarding it to [target], chosen by [kind]:
 * 0 zone mode, 1 speech trigger, 2 audio-out trigger, 3 timer trigger, else text cut to 64 chars.
 */
class ZoneRowCallback(private val kind: Int, private val target: (Any?) -> Unit) : (Any?) -> Unit {
    /**
     * The List<String> casts check only that the value is a List, not its elements.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            // Only 1 gives Inside; any other Int gives Overlaps.
            0 -> target(if ((value as Int) == 1) ZoneMode.Inside else ZoneMode.Overlaps)
            1 -> target(Trigger.Speech(value as List<String>))
            2 -> target(Trigger.AudioOut(value as List<String>))
            // A null timer value is dropped, so target is not called.
            3 -> (value as Long?)?.let { target(Trigger.Timer(it)) }
            else -> target((value as String).take(64))
        }
    }
}
