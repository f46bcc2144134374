/*
 * Turns one untyped value into a ControlViewModel action chosen by kind. Each settings kind puts
 * the value at one fixed position of ControlSettingsPatch and leaves the other positions null.
 */
package com.ixlaren.drop.ui.control

import com.ixlaren.drop.online.control.ControlSettingsPatch
import com.ixlaren.drop.online.control.PauseSpan

/**
 * Single-value callbacks bound to a [ControlViewModel], picked by [kind]:
 * settings patches (0–5), pausing for a [PauseSpan] (6), and showing a
 * message when one is given (default).
 */
class ControlMeTabLambda2(private val viewModel: ControlViewModel, private val kind: Int) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (kind) {
            // Kinds 0, 1 and 5 need a String, and kinds 2, 3 and 4 need a Boolean. A null value or
            // one of another type makes the cast throw.
            0 -> viewModel.setLevel(ControlSettingsPatch(value as String))
            1 -> viewModel.setLevel(ControlSettingsPatch(null, null, null, null, value as String))
            2 -> viewModel.setLevel(
                ControlSettingsPatch(null, null, null, null, null, null, null, null, null, value as Boolean),
            )
            3 -> viewModel.setLevel(
                ControlSettingsPatch(null, null, null, null, null, null, null, null, null, null, value as Boolean),
            )
            4 -> viewModel.setLevel(ControlSettingsPatch(null, value as Boolean))
            5 -> viewModel.setLevel(
                ControlSettingsPatch(null, null, null, null, null, null, null, null, value as String),
            )
            6 -> {
                val span = value as PauseSpan
                // Close the open sheet before pausing.
                ControlSheets._open.value = null
                viewModel.pause(span)
            }
            else -> {
                val message = value as String?
                if (message != null) {
                    // ControlMeTabLambda8 sends setAllowDom errors here with kind 7. tryEmit does
                    // not suspend; it returns false when the flow cannot take the message at once,
                    // and that result is not checked.
                    viewModel._messages.tryEmit(message)
                }
            }
        }
    }
}
