/*
 * Reusable Compose form controls styled with the DropColors, FrostType and FrostSize theme values:
 * a divider, section header, switch row, dropdown select, text field, colour picker, seconds and
 * duration inputs, and thin wrappers for a slider row and a confirm dialog. Most controls wrap one
 * another. DropTextField is the base for the colour, seconds and duration inputs, and DropSelect
 * supplies the duration unit picker. Each editor that parses typed text keeps that text in its own
 * remembered state and only overwrites it from the model in a LaunchedEffect when the parsed text
 * and the model no longer agree, so half-typed input is not replaced mid-edit.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.toColorInt
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSize
import com.ixlaren.drop.ui.theme.FrostType
import java.util.Locale
import kotlin.math.roundToLong

@Composable
internal fun DropDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, 1.dp, DropColors.Hair)
}

/**
 * Always shows the fixed text "Parameters". The accent flag is true for every colour except
 * DropColors.Mut, so the default Faint colour gives an accented label.
 */
@Composable
internal fun SectionHeader(modifier: Modifier = Modifier, color: Color = DropColors.Faint) {
    SectionLabel(
        "Parameters",
        modifier,
        accent = color != DropColors.Mut,
    )
}

/**
 * The whole row carries the toggleable modifier with Role.Switch, so a tap anywhere on the label
 * or the switch calls onChange with the negated value.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange,)
            .frostDisabled(enabled, 0.5f)
            .padding(vertical = 10.dp,),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(label, Modifier.weight(1f), style = FrostType.body.copy(fontWeight = FontWeight.SemiBold), color = DropColors.Tx,)
        // Passes null as the toggle's callback, so toggling is handled only by the row's
        // toggleable modifier and not a second time here.
        FrostToggle(checked, null, enabled = enabled,)
    }
}


@Composable
fun DropSelect(
    label: String?,
    value: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    itemContent: (@Composable (String) -> Unit)? = null,
) {
    // Menu visibility is local to this composable. It flips on each tap of the field and is
    // cleared by dismissing the menu or picking an item.
    var open by remember { mutableStateOf(false) }
    Column(modifier = modifier) {
        if (label != null) {
            Text(label, style = FrostType.note, color = DropColors.Mut)
            Spacer(Modifier.height(5.dp))
        }
        Box {
            // The click handler is disabled when the select is disabled or options is empty, so an
            // empty list can never open an empty menu.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(FrostSize.input)
                    .clip(FrostRadius.Rs)
                    .background(DropColors.Lift)
                    .clickable(
                        enabled = enabled && options.isNotEmpty(),
                    ) { open = !open }
                    .frostDisabled(enabled, 0.55f)
                    .padding(start = 11.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // An optional itemContent is drawn before the text for the current value and again
                // as the leading slot of each menu item, so both show the same decoration.
                itemContent?.invoke(value)
                // An empty value is displayed as "none". Menu items below map an empty option the
                // same way.
                Text(
                    text = if (value.isEmpty()) "none" else value,
                    modifier = Modifier.weight(1f),
                    style = FrostType.body.copy(fontSize = 12.5.sp),
                    color = if (enabled) DropColors.Tx else DropColors.Mut,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    FrostIcons.chevron,
                    null,
                    tint = DropColors.Mut,
                    modifier = Modifier
                        .size(13.dp)
                        .rotate(90f),
                )
            }

            FrostMenu(
                expanded = open,
                onDismiss = { open = false },
            ) {
                options.forEach {
                    // The item whose string equals the current value is marked selected. onClick
                    // closes the menu before calling onSelect.
                    FrostMenuItem(
                        title = it.ifEmpty { "none" },
                        selected = it == value,
                        onClick = {
                            open = false
                            onSelect(it)
                        },
                        leading = { itemContent?.invoke(it) },
                    )
                }
            }
        }
    }
}


@Composable
fun DropTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    isPassword: Boolean = false,
) {
    Column(modifier = modifier) {
        if (label != null) {
            Text(label, style = FrostType.note, color = DropColors.Mut)
            Spacer(Modifier.height(5.dp))
        }
        // Single-line fields use the standard input height with no vertical padding. Multi-line
        // fields get a fixed 76.dp height and 10.dp of vertical padding.
        FrostInput(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = placeholder,
            enabled = enabled,
            singleLine = singleLine,
            height = if (singleLine) FrostSize.input else 76.dp,
            keyboardType = keyboardType,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            verticalPadding = if (singleLine) 0.dp else 10.dp,
        )
    }
}


/**
 * Lets a colour be picked from a swatch row or typed as hex text. Both paths report through
 * onChange, and the caller is expected to feed the new colour back in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColourEditor(
    label: String?,
    colour: HexColor,
    modifier: Modifier = Modifier,
    onChange: (HexColor) -> Unit,
) {
    Column(modifier = modifier) {
        if (label != null) SectionLabel(label)
        FlowRow {
            for (hex in SwatchPalette) {
                // A swatch gets the Tx border only when its string exactly matches colour.value.
                // The typed text is synced with ignoreCase, so an upper-case hex entered by hand
                // leaves no swatch highlighted.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color(hex.toColorInt()))
                        .border(
                            1.dp,
                            if (hex == colour.value) DropColors.Tx else DropColors.Edge,
                            CircleShape,
                        )
                        .clickable { onChange(HexColor(hex)) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // The typed hex is its own state so partial input stays on screen.
        var text by remember { mutableStateOf(colour.value) }
        // Runs when colour changes, for example after a swatch click. It copies the new value into
        // the text unless the text already equals it ignoring case, so typed casing is kept.
        LaunchedEffect(colour) {
            if (!text.equals(colour.value, ignoreCase = true)) text = colour.value
        }
        // Every keystroke is passed on as a HexColor, including partial strings such as "#12".
        DropTextField(
            value = text,
            onValueChange = {
                text = it
                onChange(HexColor(it))
            },
            placeholder = "#rrggbb",
        )
    }
}


/**
 * Mixes literal hex strings with theme colours converted by swatchHex, so all entries share the
 * "#rrggbb" form that the highlight comparison uses.
 */
private val SwatchPalette =
    listOf(
        "#000000",
        "#ffffff",
        swatchHex(DropColors.Magenta),
        swatchHex(DropColors.Cyan),
        swatchHex(DropColors.Red),
        "#8800ff",
        "#00ff88",
    )

/**
 * The mask 0xFFFFFF drops the alpha byte, and %06x zero-pads to six lower-case digits. For
 * example, ARGB 0xFF00FFAA becomes "#00ffaa". Locale.US keeps the digits ASCII.
 */
private fun swatchHex(c: Color): String = "#%06x".format(Locale.US, c.toArgb() and 0xFFFFFF)

@Composable
fun SecondsField(
    value: Long?,
    onChange: (Long?) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "seconds",
) {
    // The text is seeded once from value, and a null value starts as an empty string.
    var text by remember { mutableStateOf(value?.let(::formatSeconds).orEmpty()) }
    // The two sides are compared as numbers, so text such as "5.0" or "05" is left alone while
    // value is 5. A null value matches text that doesn't parse.
    LaunchedEffect(value) {
        // Re-sync only if the model moved under us (not while the user is typing).
        if (value?.toDouble() != text.toDoubleOrNull()) text = value?.let(::formatSeconds).orEmpty()
    }
    DropTextField(
        value = text,
        onValueChange = {
            text = it
            onChange(parseSeconds(it))
        },
        modifier = modifier,
        label = "duration",
        placeholder = placeholder,
        keyboardType = KeyboardType.Decimal,
    )
}

/**
 * Edits a duration as an amount plus a unit chosen from DurationUnit, reporting milliseconds. Only
 * the first value seeds the unit; later changes to value never change the chosen unit.
 */
@Composable
fun DurationField(
    value: Long?,
    onChange: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unit is held locally and seeded from the value.
    var unit by
        remember { mutableStateOf(value?.let(::splitDuration)?.second ?: DurationUnit.Minutes) }
    // The lambda reads the unit state each time it is called, so after the unit changes it formats
    // in the new unit.
    val display = { v: Long? -> v?.let { formatUnitMs(it, unit) }.orEmpty() }
    var text by remember { mutableStateOf(display(value)) }
    // Keyed on both value and unit. If the text, parsed in the current unit, no longer equals
    // value, it is rewritten. For example, after a unit switch with unparseable text, the text
    // becomes empty and is then refilled from value here.
    LaunchedEffect(value, unit) {
        if (parseUnitMs(text, unit) != value) text = display(value)
    }

    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Text that parses to null, such as negative, blank or non-numeric input, stays on screen
        // but is never sent to onChange. The model keeps its last valid milliseconds.
        DropTextField(
            value = text,
            onValueChange = {
                text = it
                val v = parseUnitMs(it, unit)
                if (v != null) onChange(v)
            },
            modifier = Modifier.weight(1f),
            label = "Every",
            placeholder = unit.label,
            keyboardType = KeyboardType.Decimal,
        )
        DropSelect(
            label = "unit",
            value = unit.label,
            options = DurationUnit.entries.map { it.label },
            onSelect = { l ->
                DurationUnit.entries.find { it.label == l }?.let {
                    // Keep the typed duration, shown in the newly chosen unit.
                    val ms = parseUnitMs(text, unit)
                    // The milliseconds must be parsed with the old unit before this assignment.
                    // After it, the same text would be read in the new unit and change the
                    // duration.
                    unit = it
                    // Shows the same milliseconds formatted in the new unit. onChange is not
                    // called because the duration itself has not changed.
                    text = display(ms)
                }
            },
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
fun LabeledSlider(
    label: String,
    value: Float,
    onChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    format: (Float) -> String = { it.toString() },
) {
    // Forwards to SliderRow with enabled fixed to true.
    SliderRow(label, value, range, onChange, modifier, format = format, enabled = true,)
}

@Composable
fun ConfirmDialog(
    title: String?,
    text: String,
    confirmLabel: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    danger: Boolean = true,
) {
    // Forwards everything to CenterSheet. danger defaults to true here, so callers opt out for
    // non-destructive confirmations.
    CenterSheet(title, text, confirmLabel, onConfirm, onDismiss, danger = danger)
}

/** Parses a non-negative amount in [unit] into milliseconds, or null when it isn't one. */
fun parseUnitMs(text: String, unit: DurationUnit): Long? =
    text.trim().toDoubleOrNull()?.takeIf { it >= 0.0 }?.let { (it * unit.factorMs).roundToLong() }
