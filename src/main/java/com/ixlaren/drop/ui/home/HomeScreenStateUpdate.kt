/*
 * Writes a fixed value into a Compose MutableState when invoked, so one class serves many sheet,
 * dialog and toggle handlers. The state is cast to MutableState<Any?>, so a classId whose value
 * does not match the state's real type is not caught here and fails only where the value is later
 * read as its declared type.
 */
package com.ixlaren.drop.ui.home

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.ui.market.DetailSheet

/**
 * Click handler that writes a fixed value into [state]; [classId] selects
 * which value is written.
 */
class HomeScreenStateUpdate(
    private val classId: Int,
    private val state: MutableState<*>,
) : () -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        val target = state as MutableState<Any?>
        when (classId) {
            0 -> target.value = true
            1 -> target.value = false
            2 -> target.value = true
            3 -> target.value = false
            4 -> target.value = false
            5 -> target.value = null
            6 -> target.value = true
            7 -> target.value = false
            // Writes a DetailSheet value, so this id must be paired with a state that holds
            // DetailSheet.
            8 -> target.value = DetailSheet.ImportCopy
            // The state must hold a non-null Boolean, because casting null to Boolean throws.
            9 -> target.value = !(target.value as Boolean)
            10 -> target.value = null
            11 -> target.value = null
            12 -> target.value = null
            13 -> target.value = null
            14 -> target.value = null
            15 -> target.value = null
            16 -> target.value = null
            17 -> target.value = DetailSheet.Delete
            18 -> target.value = DetailSheet.Report
            19 -> target.value = null
            // Toggles between "no text" and an empty text field.
            20 -> target.value = if (target.value as String? == null) "" else null
            21 -> target.value = null
            22 -> target.value = null
            23 -> target.value = null
            // Resets a selection to an empty set, not to null, so readers still get a set.
            24 -> target.value = emptySet<Any?>()
            25 -> target.value = emptySet<Any?>()
            26 -> target.value = !(target.value as Boolean)
            27 -> target.value = false
            28 -> target.value = false
            else -> target.value = true
        }
    }
}
