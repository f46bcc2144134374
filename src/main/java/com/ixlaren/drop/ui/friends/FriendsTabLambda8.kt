/*
 * Runs action and updates a Boolean flag in an order chosen by classId. 0 clears the flag and then
 * runs the action. 2 runs the action and then clears the flag. Any other value runs the action
 * only while the flag is false.
 */
package com.ixlaren.drop.ui.friends

import androidx.compose.runtime.MutableState

class `FriendsTabLambda8`(
    private val `action`: () -> Unit,
    private val `flag`: MutableState<Boolean>,
    private val `classId`: Int,
) : Function0<Any> {

    override fun invoke(): Any {
        when (classId) {
            0 -> {
                flag.value = false
                action()
            }
            // The first call only arms the flag; the next call disarms it and runs the action.
            1 -> if (flag.value) {
                flag.value = false
                action()
            } else {
                flag.value = true
            }
            2 -> {
                action(); flag.value = false
            }
            else -> {
                if (!flag.value) action()
            }
        }
        return Unit
    }
}
