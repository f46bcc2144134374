@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSize
import com.ixlaren.drop.ui.theme.FrostType

/** The small mono caps heading over a group; [action] adds a link on the right. */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    accent: Boolean = false,
) {
    Row(modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text.uppercase(), Modifier.weight(1f), style = FrostType.sectionLabel, color = if (accent) DropColors.Acc else DropColors.Mut)
        if (action != null) {
            // A text with no onAction is a plain status (a count, a state) in the muted colour.
            Text(action, if (onAction != null) Modifier.clickable(role = Role.Button, onClick = onAction) else Modifier, style = FrostType.kicker, color = if (onAction != null) DropColors.Acc else DropColors.Mut)
        }
    }
}

@Composable
fun SectionHead(label: String, meta: String? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Bottom) {
        Text(label, Modifier.weight(1f), style = FrostType.display, color = DropColors.Tx)
        if (meta != null) Text(meta, style = FrostType.mono, color = DropColors.Mut)
    }
}

@Composable
fun Note(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = FrostType.note, color = DropColors.Mut)
}

@Composable
fun Tag(text: String, modifier: Modifier = Modifier, tone: Tone? = null) {
    val ink = tone?.ink() ?: DropColors.Mut
    Text(
        text.uppercase(),
        modifier
            .clip(FrostRadius.Rs)
            .background(ink.copy(alpha = 0.14f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        style = FrostType.tag,
        color = ink,
        maxLines = 1,
    )
}

@Composable
fun Badge(text: String, modifier: Modifier = Modifier, tone: Tone = Tone.Acc) {
    Text(
        text,
        modifier
            .clip(FrostRadius.Pill)
            .border(1.dp, tone.ink(), FrostRadius.Pill)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        style = FrostType.tag,
        color = tone.ink(),
    )
}

/** A message strip in a tone; [filled] tints the background, [action] sits under the text. */
@Composable
fun Banner(
    text: String,
    modifier: Modifier = Modifier,
    tone: Tone = Tone.Acc,
    filled: Boolean = false,
    icon: ImageVector? = null,
    action: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(FrostRadius.Rm)
            .background(tone.ink().copy(alpha = if (filled) 0.16f else 0.06f))
            .border(1.dp, tone.ink().copy(alpha = 0.35f), FrostRadius.Rm)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(16.dp), tint = tone.ink())
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, style = FrostType.body, color = DropColors.Tx)
            action?.invoke()
        }
    }
}

/** A coloured dot with a short status word. */
@Composable
fun StatusDot(label: String, modifier: Modifier = Modifier, tone: StatusTone = StatusTone.Off, bold: Boolean = false) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(tone.ink()))
        Text(label, style = if (bold) FrostType.button else FrostType.mono, color = if (tone == StatusTone.Off) DropColors.Mut else DropColors.Tx)
    }
}

@Composable
fun EnabledDot(enabled: Boolean, modifier: Modifier = Modifier) {
    Box(modifier.size(7.dp).clip(CircleShape).background(if (enabled) DropColors.Ok else DropColors.Lift2))
}

/** What an empty list shows: an icon, a line of text and an optional action. */
@Composable
fun EmptyState(icon: ImageVector, body: String, action: (@Composable () -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, null, Modifier.size(28.dp), tint = DropColors.Mut)
        Text(body, style = FrostType.body, color = DropColors.Mut)
        action?.invoke()
    }
}

/** A small selectable chip; [leading] draws before the text instead of [icon]. */
@Composable
fun Chip(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    outlined: Boolean = false,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier
            .height(28.dp)
            .clip(FrostRadius.Pill)
            .background(if (selected) DropColors.AccSoft else if (outlined) Color.Transparent else DropColors.Lift)
            .border(1.dp, if (outlined || selected) (if (selected) DropColors.Acc else DropColors.Edge) else Color.Transparent, FrostRadius.Pill)
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick) else Modifier)
            .frostDisabled(enabled, 0.5f)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        val ink = if (selected) DropColors.Acc else DropColors.Tx
        if (leading != null) leading() else if (icon != null) Icon(icon, null, Modifier.size(13.dp), tint = ink)
        Text(text, style = FrostType.button, color = ink, maxLines = 1)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipFlow(modifier: Modifier = Modifier, content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
}

/** Fields laid out in a wrapping row, with an optional label above. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FieldFlow(modifier: Modifier = Modifier, label: String? = null, content: @Composable FlowRowScope.() -> Unit) {
    Column(modifier) {
        if (label != null) Text(label, Modifier.padding(bottom = 5.dp), style = FrostType.note, color = DropColors.Mut)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** A sentence built from words and chips that wraps like text. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RuleGrammar(modifier: Modifier = Modifier, content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(5.dp), content = content)
}

@Composable
fun GrammarWord(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = FrostType.body, color = DropColors.Mut)
}

@Composable
fun FieldKey(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = FrostType.kicker, color = DropColors.Mut)
}

/** A chip in a rule sentence; [content] replaces the label. */
@Composable
fun RuleChip(label: String, modifier: Modifier = Modifier, icon: ImageVector? = null, tone: RuleChipTone = RuleChipTone.Plain, content: (@Composable () -> Unit)? = null) {
    val ink = when (tone) {
        RuleChipTone.Plain -> DropColors.Tx
        RuleChipTone.Accent -> DropColors.Acc
        RuleChipTone.Warn -> DropColors.Warn
    }
    Row(
        modifier.clip(FrostRadius.Rs).background(ink.copy(alpha = 0.1f)).padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(12.dp), tint = ink)
        if (content != null) content() else Text(label, style = FrostType.value, color = ink)
    }
}

/** A card that groups rows; [inset] indents it from the page edge. */
@Composable
fun FrostRows(modifier: Modifier = Modifier, inset: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .then(if (inset) Modifier.padding(horizontal = 12.dp) else Modifier)
            .clip(FrostRadius.Rl)
            .background(DropColors.Sf)
            .border(1.dp, DropColors.Hair, FrostRadius.Rl),
        content = content,
    )
}

/**
 * One settings-style row: title and subtitle on the left, [value] or [trailing] on the right.
 * [first] leaves out the top hairline; [stacked] puts the trailing control under the text.
 */
@Composable
fun FrostRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: ImageVector? = null,
    active: Boolean = false,
    value: String? = null,
    onClick: (() -> Unit)? = null,
    locked: Boolean = false,
    tone: ValueTone? = null,
    trailing: (@Composable () -> Unit)? = null,
    stacked: Boolean = false,
    first: Boolean = false,
) {
    val text: @Composable RowScope.() -> Unit = {
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = if (active) DropColors.Acc else DropColors.Mut)
        Column(Modifier.weight(1f)) {
            Text(title, style = FrostType.body, color = if (active) DropColors.Acc else DropColors.Tx)
            if (subtitle != null) Text(subtitle, style = FrostType.note, color = DropColors.Mut)
        }
        if (locked) Icon(FrostIcons.lock, null, Modifier.size(14.dp), tint = DropColors.Mut)
        if (value != null) Text(value, style = FrostType.value, color = (tone ?: ValueTone.Mut).ink(), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    Column(
        modifier
            .fillMaxWidth()
            .heightIn(min = FrostSize.rowTight)
            .then(if (first) Modifier else Modifier.hairlineTop())
            .then(if (onClick != null) Modifier.clickable(enabled = !locked, onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            text()
            if (!stacked) trailing?.invoke()
        }
        if (stacked) trailing?.invoke()
    }
}

/** A settings-style row whose [title] is its own content (a label with its control), [trailing] after it. */
@Composable
fun FrostRow(title: @Composable () -> Unit, trailing: @Composable () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().heightIn(min = FrostSize.rowTight).hairlineTop().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.weight(1f)) { title() }
        trailing()
    }
}

/** A check row in a list of choices. */
@Composable
fun CheckRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    first: Boolean = false,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    tone: ValueTone? = null,
    enabled: Boolean = true,
    highlighted: Boolean = false,
) {
    FrostRow(
        label, modifier, subtitle = subtitle, active = highlighted, tone = tone, first = first, locked = !enabled,
        onClick = { onCheckedChange(!checked) }, trailing = { FrostCheck(checked) },
    )
}

/** A dashed "+ label" row that adds an item. */
@Composable
fun AddRow(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, first: Boolean = false) {
    Row(
        modifier
            .fillMaxWidth()
            .then(if (first) Modifier else Modifier.hairlineTop())
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(FrostIcons.plus, null, Modifier.size(15.dp), tint = DropColors.Acc)
        Text(label, style = FrostType.button, color = DropColors.Acc)
    }
}

/** A collapsible "Advanced" section; [active] marks that something inside is set. */
@Composable
fun AdvancedDisclosure(open: Boolean, onToggle: () -> Unit, active: Boolean = false, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Advanced", style = FrostType.button, color = DropColors.Mut)
            if (active) EnabledDot(true)
            Icon(if (open) FrostIcons.up else FrostIcons.down, null, Modifier.size(13.dp), tint = DropColors.Mut)
        }
        if (open) content()
    }
}

/** Two equal columns side by side. */
@Composable
fun TwoUp(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

/** A thin progress bar for [progress] in 0..1; [warn] tints it. */
@Composable
fun Meter(progress: Float, modifier: Modifier = Modifier, warn: Boolean = false) {
    Box(modifier.height(4.dp).clip(FrostRadius.Pill).background(DropColors.Lift2)) {
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(4.dp).background(if (warn) DropColors.Warn else DropColors.Acc))
    }
}

/** A row on the home page: leading art, title with meta and tag, a trailing slot. */
@Composable
fun HomeRow(
    title: String,
    modifier: Modifier = Modifier,
    meta: String? = null,
    tag: String? = null,
    first: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    chevron: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
            .then(if (first) Modifier else Modifier.hairlineTop())
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        leading?.invoke()
        Column(Modifier.weight(1f)) {
            Text(title, style = FrostType.body, color = DropColors.Tx, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (meta != null) Text(meta, style = FrostType.note, color = DropColors.Mut)
        }
        if (tag != null) Tag(tag)
        trailing?.invoke()
        if (chevron) Icon(FrostIcons.chevron, null, Modifier.size(13.dp), tint = DropColors.Mut)
    }
}

/** A raised tappable card row with leading art. */
@Composable
fun LiftedRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onClick: () -> Unit,
    leading: @Composable () -> Unit,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = FrostSize.liftedRow)
            .clip(FrostRadius.Rl)
            .background(DropColors.SurfaceRaised)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        leading()
        Column(Modifier.weight(1f)) {
            Text(title, style = FrostType.body, color = DropColors.Tx)
            if (subtitle != null) Text(subtitle, style = FrostType.note, color = DropColors.Mut)
        }
        trailing?.invoke(this)
    }
}

@Composable
fun DropSnackbarHost(state: SnackbarHostState, modifier: Modifier = Modifier) {
    SnackbarHost(state, modifier) { data ->
        val ok = (data.visuals as? ToastVisuals)?.ok ?: true
        Snackbar(data, containerColor = DropColors.SurfaceRaised, contentColor = if (ok) DropColors.Tx else DropColors.Err, actionColor = DropColors.Acc)
    }
}
