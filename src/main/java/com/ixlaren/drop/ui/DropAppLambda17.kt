/*
 * Performs one of ten actions on two Compose states chosen by classId, and always returns Unit.
 * Several branches clear a flag held in first and then set second to an overlay or a reset value;
 * others read, swap or pass on both values.
 */
package com.ixlaren.drop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ui.account.AccountViewModel

class DropAppLambda17(
    private val first: MutableState<Any?>,
    private val second: MutableState<Any?>,
    val classId: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                first.value = false
                // Branches 0 and 3 do the same thing, opening Account with no tab, while branch 1
                // opens it on subscription.
                second.value = Overlay.Account(null)
            }
            1 -> {
                first.value = false
                second.value = Overlay.Account("subscription")
            }
            2 -> {
                first.value = false
                second.value = Overlay.Support
            }
            3 -> {
                first.value = false
                second.value = Overlay.Account(null)
            }
            // Stores the number of links in the current profile form, not the links themselves.
            4 -> second.value = (first.value as AccountViewModel.ProfileForm).links.size
            5 -> {
                // swap the two colours
                val a = (first.value as Color).value
                // Both colour values are read before either state is written, so the second write
                // does not pick up the first.
                val h = (second.value as Color).value
                first.value = Color(h)
                second.value = Color(a)
            }
            6 -> {
                first.value = null
                second.value = emptySet<String>()
            }
            7 -> {
                // Both states must hold Strings here; any other value throws ClassCastException
                // before verifyOtp is called.
                AppGraph.accountManager.verifyOtp(first.value as String, second.value as String)
            }
            8 -> {
                first.value = false
                second.value = ""
            }
            else -> {
                // Any other classId clears both states to false.
                first.value = false
                second.value = false
            }
        }
        return Unit
    }
}
