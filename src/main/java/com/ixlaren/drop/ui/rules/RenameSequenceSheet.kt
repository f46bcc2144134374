package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.capture.nsfw.NsfwModelSource
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.RuleChip
import com.ixlaren.drop.ui.components.RuleChipTone
import com.ixlaren.drop.ui.components.RuleGrammar
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.ink
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostMono
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSans
import kotlinx.coroutines.launch

/** Sheet for editing the rename template of a sequence, starting from [cur]. */
@Composable
fun RenameSequenceSheet(cur: String, onSet: (String) -> Unit, onClose: () -> Unit) {
    // Because remember has no key, the draft keeps the first cur it got. A later cur does not
    // reset it while the sheet stays open.
    var draft by remember { mutableStateOf(cur) }
    FrostSheet(onDismiss = onClose, title = "Rename sequence") {
        val split = draft.indexOf('*')
        // Apply needs no '*', or one followed by at least two characters, all of them digits. Only
        // the first '*' counts. "clip" and "clip*01" pass, while "clip*1" and "clip*0a" fail.
        val tail = split >= 0 && (draft.length - split - 1 < 2 || draft.substring(split + 1).any { !it.isDigit() })
        Text(
            "Numbered copies, 001, 002, 003 and up. The * is where the number goes; " +
            "without one the number lands right after the stem.",
            style = FrostSans.styles.body.copy(fontSize = 12.sp),
            color = DropColors.Mut,
        )
        Field(draft, { draft = it }, Modifier.fillMaxWidth(), textStyle = MonoStyle)
        PreviewRow("Copies of clip.mkv:", RenameTemplate.preview(draft, "clip", "mkv"), small = true)
        PreviewRow("Multi-file pass, photo 3 -> 003:", RenameTemplate.preview(draft, "photo", "jpg", 3, 0), small = true)
        // This format message replaces the result of RenameTemplate.validate until the draft
        // passes the check above.
        PreviewText(
            if (tail) "Must number: stem*.ext, and only digits may follow the *." else RenameTemplate.validate(draft),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The draft is committed before the sheet closes.
            Button(enabled = !tail, onClick = { onSet(draft); onClose() }) {
                Text("Apply")
            }
            // Unlike Apply, this commits the default at once but leaves the sheet open with the
            // draft reset.
            TextButton(
                onClick = {
                    draft = RenameTemplate.DEFAULT
                    onSet(RenameTemplate.DEFAULT)
                },
            ) {
                Text("Use default")
            }
            TextButton(onClick = onClose) { Text("Cancel") }
        }
    }
}
