/*
 * Each branch casts the argument and writes it into the first captured state, then resets the
 * second one. Branch 0 instead parses a screen name into the second state, and branch 2 launches
 * OTP verification using the email held in the second state. Which branch runs is set by classId.
 */
package com.ixlaren.drop.ui

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.Zone
import com.ixlaren.drop.ui.rules.setups.SetupValues
import kotlinx.coroutines.launch

// One-argument callbacks of DropApp that act on two captured states, chosen by classId.
class DropAppLambda59(
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val classId: Int,
) : Function1<Any?, Unit> {

    override fun invoke(arg: Any?) {
        when (classId) {
            0 -> {
                state.value = null
                // valueOf throws IllegalArgumentException for a name with no matching NavScreen
                // constant, and by then the first state has already been cleared to null.
                state1.value = NavScreen.valueOf(arg as String)
            }
            1 -> {
                state.value = arg as String
                state1.value = null
            }
            2 -> {
                // The flag is cleared before verification starts, without waiting for its outcome.
                state.value = false
                val accountManager = AppGraph.accountManager
                // The email is read before launch, so the coroutine uses the value as it was at
                // call time; a non-String value fails the cast here.
                val email = state1.value as String
                accountManager.scope.launch {
                    accountManager.verifyOtp(email, arg as String)
                }
            }
            3 -> {
                state.value = arg as String
                // Unlike the other branches, this one resets the second state to false instead of
                // null.
                state1.value = false
            }
            4 -> {
                // Keeps at most the first 48 characters: a 60-character input is stored as 48, and
                // shorter input is stored unchanged.
                state.value = (arg as String).take(48)
                state1.value = null
            }
            5 -> {
                state.value = arg as Zone
                state1.value = null
            }
            6 -> {
                state.value = arg as String
                state1.value = null
            }
            7 -> {
                state.value = arg as SetupValues
                state1.value = null
            }
            8 -> {
                state.value = arg as String
                state1.value = null
            }
            else -> {
                // Unknown ids behave like the String branches and store the text while clearing
                // the second state.
                state.value = arg as String
                state1.value = null
            }
        }
    }
}
