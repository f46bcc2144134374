/*
 * Casts the shared state value to the type its classId expects and passes it to the callback.
 * classIds 0 and 2 clear the state to an empty string afterwards. classIds 5 and above forward a
 * value only when a check passes.
 */
package com.ixlaren.drop.ui.friends

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.market.PublishEntry
import com.ixlaren.drop.ui.rules.editor.Arch

class `FriendsTabLambda22`(
    private val `callback`: (Any?) -> Unit,
    private val `state`: MutableState<Any?>,
    private val `classId`: Int,
) : Function0<Any> {

    override fun invoke(): Any {
        when (classId) {
            0 -> {
                val value = state.value as String
                callback(value)
                // The reset follows the callback, so the callback gets the text before it is
                // cleared.
                state.value = ""
            }
            1 -> {
                callback(PublishEntry.Edit((state.value as MarketViewModel.DetailUi).id))
            }
            2 -> {
                val value = state.value as String
                callback(value)
                state.value = ""
            }
            3 -> {
                callback(state.value as Rule)
            }
            4 -> {
                callback(state.value as Arch)
            }
            5 -> {
                // Blank text is skipped; "  hi " arrives as "hi".
                if (!(state.value as String).isBlank()) callback((state.value as String).trim())
            }
            else -> {
                // Only true is forwarded; false does nothing.
                if (state.value as Boolean) callback(true)
            }
        }
        return Unit
    }
}
