package com.ixlaren.drop.ui.rules.editor

import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.Rule

/**
 * Rule mutators for the advanced section, picked by [id]:
 *
 * `0`: envelope from the [Fade] at the given index.
 * `1`: exclusive when index 1 is chosen.
 * `2`: wait in seconds, parsed from text; empty or non-positive clears it.
 * `3`: track flag.
 * `4`: turns recount on (10 s) or off.
 * else: recount in seconds, parsed from text, at least 1 s; ignored if not a number.
 */
internal class AdvancedSectionLambda1(private val id: Int, private val rule: Rule, private val onChange: (Rule) -> Unit) : (Any?) -> Unit {
    override fun invoke(it: Any?) {
        when (id) {
            0 -> {
                // The envelope follows the entry's ordinal, so reordering Fade changes what each
                // choice gives.
                val mode = Fade.entries[it as Int]
                val envelope = when (mode.ordinal) {
                    0 -> Envelope(0L, 0L)
                    1 -> Envelope(400L, 300L)
                    2 -> Envelope(10000L, 1000L)
                    else -> throw NoWhenBranchMatchedException()
                }
                onChange(rule.copy(envelope = envelope))
            }
            1 -> {
                val v = it as Int
                // Only index 1 sets exclusive; any other index clears it.
                onChange(rule.copy(exclusive = v == 1))
            }
            2 -> {
                // Seconds become whole milliseconds, truncated: "1.5" gives 1500 and "0.0004"
                // gives 0.
                val v = (it as String).trim().toDoubleOrNull()?.times(1000)?.toLong()
                // Unlike recount, bad or non-positive text clears the wait.
                val result = v?.takeIf { it > 0 }
                onChange(rule.copy(waitMs = result))
            }
            3 -> {
                val v = it as Boolean
                onChange(rule.copy(track = v))
            }
            4 -> {
                val v = it as Boolean
                // Turning it on starts at 10 s, the same value the recount field shows when unset.
                onChange(rule.copy(recountMs = if (v) DEFAULT_RECOUNT_MS else null))
            }
            else -> {
                val v = (it as String).trim().toDoubleOrNull()?.times(1000)?.toLong()
                if (v != null) {
                    // Values under 1 s are raised to 1 s: "0.5" gives 1000 and "12" gives 12000.
                    val result = v.takeIf { it >= 1000L } ?: 1000L
                    onChange(rule.copy(recountMs = result))
                }
            }
        }
    }
}
