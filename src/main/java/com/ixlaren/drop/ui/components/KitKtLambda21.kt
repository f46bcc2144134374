/*
 * Handles edits to a duration field. Typed text and a unit picked by index both update the shared
 * text and unit state, and both report a parsed millisecond value through onMsChange.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.runtime.MutableState

// classId 0 handles text input, any other value handles a unit change by index.
internal class KitKtLambda21(
    private val onMsChange: (Long?) -> Any?,
    private val text: MutableState<String>,
    private val unit: MutableState<DurationUnit>,
    private val classId: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (classId) {
            0 -> {
                val s = value as String
                text.value = s
                val l = parseUnitMs(s, unit.value)
                onMsChange(l)
            }
            else -> {
                // The index must lie within DurationUnit.entries, or the lookup below throws.
                val intValue = value as Int
                val current = text.value
                // The current text is parsed with the old unit before the unit changes, so the
                // same duration is passed on; onMsChange must then return a String, or the cast
                // below throws.
                val l = parseUnitMs(current, unit.value)
                unit.value = DurationUnit.entries[intValue]
                text.value = onMsChange(l) as String
            }
        }
    }
}
