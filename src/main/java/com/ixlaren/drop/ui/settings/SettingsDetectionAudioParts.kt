package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.OutlineButton
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType
import kotlin.math.roundToInt

// The rows of the Audio and Facial detection pages (SettingsDetectionAudioPage.kt). The leading
// string arguments the pages pass ([key], [stateKey], icon names) name the row; they change
// nothing that is shown or stored.

/** The copy of the mic test row. */
enum class CusRaven(val text: String) { MicTest("Mic test"), Sound("sound heard"), Run("Test") }

/** The size of a row's button. */
enum class BolfanSize(val size: ButtonSize?) { Lg(null) }

/** Primary text at 90 %. */
val TextPrimary90: Color get() = DropColors.Tx.copy(alpha = 0.9f)

/** A detector's on/off switch. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun FeatureToggle(key: String, stateKey: String, title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    FrostRow(title, subtitle = subtitle, active = checked, trailing = { FrostToggle(checked, onChange) })
}

/** A condition the detector reports ([title] · [detail]); [onCreate] makes a rule of it. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun Condition(
    key: String, stateKey: String, title: String, detail: String, icon: String,
    first: Boolean = false, onCreate: (() -> Unit)? = null, onClick: (() -> Unit)? = null,
) {
    FrostRow(title, subtitle = detail, onClick = onClick, first = first,
        trailing = onCreate?.let { create -> { OutlineButton("New rule", create) } })
}

/** The mic test: its button starts or stops a test; [level] shows while [testing], [heard] once a sound came through. */
@Composable
fun MicTestRow(title: CusRaven, sound: CusRaven, run: CusRaven, size: BolfanSize, testing: Boolean, heard: Boolean, level: Float, onToggle: () -> Unit) {
    FrostRow(
        title.text,
        subtitle = if (heard) sound.text else if (testing) "listening · ${(level * 100).roundToInt()}%" else null,
        first = true,
        trailing = { FrostButton(if (testing) "Stop" else run.text, onToggle, variant = ButtonVariant.Outline, size = size.size) },
    )
}

/** The raw level of a running mic test, as a bar. */
@Composable
fun MicPulseRow(heard: Boolean, level: Float) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp).height(6.dp).background(DropColors.Lift2)) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(level.coerceIn(0f, 1f)).background(if (heard) DropColors.Acc else DropColors.Mut))
    }
}

/** A closing line naming what the page's models cover: [title], then [split]. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun Disclosure(icon: String, title: String, split: String) {
    Text("$title · $split", Modifier.padding(horizontal = 14.dp, vertical = 10.dp), style = FrostType.note, color = DropColors.Mut)
}

/** A select's state: [options] stored, shown as [values]. */
class BolfanSelect(
    val selected: String,
    val options: List<String>,
    val values: List<String> = options,
    val onSelect: (String) -> Unit,
)

/** A labelled row ending in [end]'s choices. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun Span(label: String, color: Color, spread: Boolean, end: BolfanSelect, first: Boolean = false) {
    FrostRow(label, first = first, trailing = {
        Seg(end.values, end.options.indexOf(end.selected).coerceAtLeast(0), { end.onSelect(end.options[it]) })
    })
}
