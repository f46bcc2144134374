/*
 * Runs one of two actions chosen by classId. classId 0 reports a status through the view model
 * based only on whether the text state is empty. Any other classId sends the text to the open
 * creator console listing and clears the field.
 */
package com.ixlaren.drop.ui.friends

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class `FriendsTabLambda0`(
    private val `viewModel`: `FriendsViewModel`,
    private val `textState`: MutableState<String>,
    private val `classId`: Int,
) : Function0<Any> {

    override fun invoke(): Any {
        when (classId) {
            0 -> {
                // Empty text gives "No code yet"; any other text, even "x", gives "Copied".
                val s = if (textState.value.length == 0) "No code yet" else "Copied"
                viewModel.message(s)
            }
            else -> {
                val console = viewModel.console
                val text = textState.value
                val onSent = { textState.value = "" }
                // With no listing open, nothing is sent and the text stays.
                val listingId = console._page.value.listingId
                if (listingId != null) {
                    // Messages are trimmed and capped at 240 characters.
                    val trimmed = text.trim().take(240)
                    if (trimmed.length != 0 && !console._page.value.sending) {
                        // The sending flag is set before launching, so a second call made before
                        // the coroutine runs sees it and is dropped.
                        console._page.update { it.copy(sending = true) }
                        console.scope.launch {
                            console.postMessage(listingId, trimmed)
                            console._page.update { it.copy(sending = false) }
                            // The field is cleared only after postMessage returns.
                            onSent()
                        }
                    }
                }
            }
        }
        return Unit
    }
}
