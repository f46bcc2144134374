/*
 * Invoking it writes true, false, null or an empty string into the shared state, or flips a stored
 * Boolean, depending on classId; unknown ids write true.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.runtime.MutableState

// Shared state-setting callback; classId picks the value written to the state.
internal class KitKtLambda2(
    private val classId: Int,
    private val state: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0, 3, 10, 11, 22, 25, 27 -> state.value = true
            1, 2, 5, 6, 7, 8, 18, 20, 28 -> state.value = false
            4, 9, 12, 13, 14, 17, 19, 21 -> state.value = null
            // These ids need a Boolean already stored, because null or another type makes the cast
            // throw.
            15, 16, 23, 26 -> state.value = !(state.value as Boolean)
            24 -> state.value = ""
            else -> state.value = true
        }
    }
}
