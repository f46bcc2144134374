/*
 * Holds a fixed int and a state holder, and writes that int into the state each time it is called.
 */
package com.ixlaren.drop.ui.account

import androidx.compose.runtime.MutableState

private class SetIntStateAction(
    private val value: Int,
    private val state: MutableState<Int>,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when(classId) {
            0 -> state.value = value
            else -> state.value = value
        }
    }
}
