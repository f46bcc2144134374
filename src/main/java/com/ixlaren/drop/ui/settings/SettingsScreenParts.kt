package com.ixlaren.drop.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.SubChrome
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.ValueTone

/** A row of the settings menu: a label, a line under it, a value on the right. */
@Composable
fun MenuRow(
    label: String,
    subtitle: String? = null,
    value: String? = null,
    valueTone: ValueTone? = null,
    onClick: () -> Unit,
) {
    FrostRow(label, subtitle = subtitle, value = value, tone = valueTone, onClick = onClick)
}

/** The look of the app: font, text size and motion live on the Accessibility page. */
@Composable
fun ThemePickerRow(open: (String) -> Unit) {
    MenuRow("Accessibility", "font · bold text · motion", onClick = { open("accessibility") })
}

/**
 * One step back: the open page closes, or with none open the screen's own back runs.
 * [toRoot] closes every page at once. Each step is counted in [backs].
 */
internal fun handleBack(
    stack: SnapshotStateList<String>,
    onBack: State<(() -> Unit)?>,
    backs: MutableIntState,
    toRoot: Boolean,
) {
    backs.intValue += 1
    when {
        stack.isEmpty() -> onBack.value?.invoke()
        toRoot -> stack.clear()
        else -> stack.removeAt(stack.lastIndex)
    }
}

/** The app bar shows the open page's title and crumb, with back stepping up the menu. */
fun DropAppActions.onSettingsPage(page: String?, pop: () -> Unit) {
    subChrome(PAGES[page]?.let { SubChrome(it.title, it.crumb, pop) } ?: return onSettingsClosed())
}

/** Leaving settings clears the page's app bar. */
fun DropAppActions.onSettingsClosed() {
    subChrome.value = null
}
