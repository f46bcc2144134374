/*
 * Shows a small ghost Settings button that, when pressed, sends the given phrase list back through
 * onChange as a new text trigger.
 */
package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton

@Composable
fun PhraseSettingsButton(list: List<Phrase>, onChange: (Trigger) -> Unit) {
    // Remembered against onChange and list, so the click lambda is rebuilt only when one of them
    // changes.
    val open = remember(onChange, list) { { onChange(Trigger.Text(list)) } }
    FrostButton("Settings", onClick = open, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
}
