/*
 * Each invocation stores one value into the captured state, and classId picks which value that is:
 * null, true, false, a NavScreen, or an Overlay. Branch 4 also starts a sign-out in the account
 * manager's coroutine scope. Many ids share the same body, so the id mostly decides which kind of
 * value the state ends up holding.
 */
package com.ixlaren.drop.ui

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.AppGraph
import kotlinx.coroutines.launch

// No-argument callbacks of DropApp that act on a single captured state, chosen by classId.
class DropAppLambda5(
    private val classId: Int,
    private val state: MutableState<Any?>,
) : Function0<Unit> {

    override fun invoke() {
        // Ids from 0 to 28 each have a branch, and any other id falls to else, which writes false.
        when (classId) {
            0 -> {
                state.value = null
            }
            1 -> {
                state.value = false
            }
            2 -> {
                state.value = false
            }
            3 -> {
                // setFlag stores the Boolean directly, so this branch has the same effect as
                // writing false here, and branch 10 the same as writing true.
                setFlag(state, false)
            }
            4 -> {
                // The flag changes before signOut runs inside accountManager.scope, and invoke
                // returns without waiting for the launched coroutine to finish.
                state.value = false
                val accountManager = AppGraph.accountManager
                accountManager.scope.launch {
                    accountManager.signOut()
                }
            }
            5 -> {
                state.value = false
            }
            6 -> {
                state.value = false
            }
            7 -> {
                state.value = false
            }
            8 -> {
                // Writes a screen rather than a flag or null, so this state holds a NavScreen.
                state.value = NavScreen.Home
            }
            9 -> {
                state.value = Overlay.Support
            }
            10 -> {
                setFlag(state, true)
            }
            11 -> {
                state.value = null
            }
            12 -> {
                state.value = null
            }
            13 -> {
                state.value = null
            }
            14 -> {
                state.value = null
            }
            15 -> {
                state.value = null
            }
            16 -> {
                state.value = null
            }
            17 -> {
                // The account overlay is opened with the string "subscription" as its argument.
                state.value = Overlay.Account("subscription")
            }
            18 -> {
                state.value = null
            }
            19 -> {
                state.value = null
            }
            20 -> {
                state.value = null
            }
            21 -> {
                state.value = null
            }
            22 -> {
                state.value = null
            }
            23 -> {
                state.value = true
            }
            24 -> {
                state.value = false
            }
            25 -> {
                state.value = false
            }
            26 -> {
                state.value = true
            }
            27 -> {
                state.value = true
            }
            28 -> {
                state.value = false
            }
            else -> {
                // Unknown ids fall back to clearing the flag rather than failing.
                state.value = false
            }
        }
    }
}

/** Sets a shown/hidden flag kept in [state]. */
internal fun setFlag(state: MutableState<Any?>, shown: Boolean) {
    // The previous value is neither read nor checked, so repeated calls simply overwrite it.
    state.value = shown
}
