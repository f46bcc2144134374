@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSize
import com.ixlaren.drop.ui.theme.FrostType

/** The kit's text input: a lifted box with a placeholder shown while empty. */
@Composable
fun FrostInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    height: Dp = FrostSize.input,
    textStyle: TextStyle = FrostType.body,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    verticalPadding: Dp = 0.dp,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .then(if (singleLine) Modifier.height(height) else Modifier.heightIn(min = height))
            .clip(FrostRadius.Rs)
            .background(DropColors.Lift)
            .frostDisabled(enabled, 0.55f),
        enabled = enabled,
        singleLine = singleLine,
        textStyle = textStyle.copy(color = DropColors.Tx),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(DropColors.Acc),
        decorationBox = { inner ->
            Box(
                Modifier.padding(horizontal = 11.dp, vertical = verticalPadding),
                contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
            ) {
                if (value.isEmpty() && placeholder != null) Text(placeholder, style = textStyle, color = DropColors.Mut)
                inner()
            }
        },
    )
}

/** A multi-line input at least [minHeight] tall. */
@Composable
fun FrostTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    minHeight: Dp = 76.dp,
    enabled: Boolean = true,
) {
    FrostInput(value, onValueChange, modifier.fillMaxWidth(), placeholder, enabled, singleLine = false, height = minHeight, verticalPadding = 10.dp)
}

/** An input with a small label above it. */
@Composable
fun FrostField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    Column(modifier) {
        Text(label, style = FrostType.note, color = DropColors.Mut)
        Spacer(Modifier.height(5.dp))
        FrostInput(value, onValueChange, Modifier.fillMaxWidth(), placeholder, keyboardType = keyboardType)
    }
}

/** A short numeric input of fixed [width] with an optional unit after it; [error] rings it red. */
@Composable
fun NumberField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    width: Dp = 64.dp,
    error: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Number,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FrostInput(
            value,
            onChange,
            Modifier
                .width(width)
                .border(1.dp, if (error) DropColors.Err else DropColors.Hair, FrostRadius.Rs),
            height = FrostSize.inputSmall,
            textStyle = FrostType.value.copy(textAlign = TextAlign.End),
            keyboardType = keyboardType,
        )
        if (suffix != null) Text(suffix, style = FrostType.note, color = DropColors.Mut)
    }
}

@Composable
fun SearchField(modifier: Modifier, query: String, placeholder: String, onQueryChange: (String) -> Unit) {
    Row(
        modifier
            .height(FrostSize.input)
            .clip(FrostRadius.Rs)
            .background(DropColors.Lift)
            .padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(FrostIcons.search, null, Modifier.size(15.dp), tint = DropColors.Mut)
        FrostInput(query, onQueryChange, Modifier.weight(1f), placeholder)
    }
}

/**
 * A segmented control: one of [options] is [selected] (by index). [fill] shares the full width
 * between the segments; [optionEnabled] can switch single segments off.
 */
@Composable
fun Seg(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    fill: Boolean = false,
    optionEnabled: ((Int) -> Boolean)? = null,
    enabled: Boolean = true,
) {
    Row(
        modifier
            .then(if (fill) Modifier.fillMaxWidth() else Modifier)
            .clip(FrostRadius.Rm)
            .background(DropColors.Lift)
            .padding(2.dp)
            .frostDisabled(enabled, 0.5f),
    ) {
        options.forEachIndexed { i, label ->
            val on = i == selected
            val optionOn = enabled && optionEnabled?.invoke(i) != false
            Text(
                label,
                (if (fill) Modifier.weight(1f) else Modifier)
                    .clip(FrostRadius.Rs)
                    .background(if (on) DropColors.Lift2 else DropColors.Lift.copy(alpha = 0f))
                    .clickable(enabled = optionOn, role = Role.Tab) { onSelect(i) }
                    .semantics { this.selected = on }
                    .frostDisabled(optionOn, 0.4f)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                style = FrostType.button,
                color = if (on) DropColors.Tx else DropColors.Mut,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/** A labelled slider with its formatted value on the right. */
@Composable
fun SliderRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    steps: Int = 0,
    format: (Float) -> String = { it.toString() },
    enabled: Boolean = true,
    hint: String? = null,
    divider: Boolean = false,
) {
    Column(
        modifier
            .fillMaxWidth()
            .then(if (divider) Modifier.hairlineTop() else Modifier)
            .padding(vertical = 8.dp)
            .frostDisabled(enabled, 0.5f),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), style = FrostType.body, color = DropColors.Tx)
            Text(format(value), style = FrostType.value, color = DropColors.Mut)
        }
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            steps = steps,
            enabled = enabled,
            colors = SliderDefaults.colors(thumbColor = DropColors.Acc, activeTrackColor = DropColors.Acc, inactiveTrackColor = DropColors.Lift2),
        )
        if (hint != null) Text(hint, style = FrostType.note, color = DropColors.Mut)
    }
}

/** Tabs with optional counts; [current] is the selected index (-1 for none). */
@Composable
fun FrostTabs(tabs: List<TabSpec>, current: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier, compact: Boolean = false) {
    Row(modifier.fillMaxWidth().hairlineTop(), horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 18.dp)) {
        tabs.forEachIndexed { i, tab ->
            val on = i == current
            Text(
                tab.label + (tab.count?.let { " $it" } ?: ""),
                Modifier
                    .clickable(role = Role.Tab) { onSelect(i) }
                    .semantics { selected = on }
                    .padding(vertical = if (compact) 6.dp else 10.dp),
                style = FrostType.button,
                color = if (on) DropColors.Acc else DropColors.Mut,
            )
        }
    }
}
