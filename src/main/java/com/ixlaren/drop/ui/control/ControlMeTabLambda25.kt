/*
 * Copies the captured text to the clipboard, then sets copied to true so that composables reading
 * that state recompose. Every kind does the same.
 */
package com.ixlaren.drop.ui.control

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/** Copies [text] to the clipboard and marks it as copied. */
class ControlMeTabLambda25(
    private val clipboard: ClipboardManager,
    private val text: String,
    private val copied: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                clipboard.setText(AnnotatedString(text))
                // The flag is set only after setText returns, so an exception there leaves it
                // unchanged.
                copied.value = true
            }
            else -> {
                clipboard.setText(AnnotatedString(text))
                copied.value = true
            }
        }
    }
}
