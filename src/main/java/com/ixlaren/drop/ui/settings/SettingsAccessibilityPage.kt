package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.ui.theme.a11yFontFamily
import com.ixlaren.drop.ui.components.FrostRadio
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.FrostSwitch
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.StageBox
import com.ixlaren.drop.ui.components.Tag
import com.ixlaren.drop.ui.components.hairlineTop
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostSize

/**
 * Each entry is (stored font value, row label, tag text); the first element is what gets compared
 * with settings.uiFont and passed to setUiFont.
 */
val FONT_CHOICES = listOf(
    Triple("default", "System", "default"),
    Triple("opendyslexic", "OpenDyslexic", "dyslexia"),
    Triple("atkinson", "Atkinson Hyperlegible", "low vision"),
)

/**
 * The switches and the selected font come from the settings snapshot passed in, so a setter call
 * only shows on screen once the caller passes an updated snapshot; only powerOn is observed here
 * directly.
 */
@Composable
fun AccessibilityPage(model: SettingsViewModel, settings: SettingsRepository.Settings) {
    // collectAsState makes the page recompose whenever the model's powerOn flow emits.
    val powerOn by model.powerOn.collectAsState()

    Spacer(Modifier.height(8.dp))
    StageBox()

    SectionLabel("Text")
    FrostRows {
        // Selection is an exact string match, so if uiFont equals none of the values no row is
        // selected; a null from a11yFontFamily falls back to FontFamily.Default, and only the
        // "atkinson" entry gets isLast true.
        FONT_CHOICES.forEach { (value, label, tag) ->
            FontRow(label = label, tag = tag, family = a11yFontFamily(value) ?: FontFamily.Default,
                selected = settings.uiFont == value, isLast = value == FONT_CHOICES.last().first,
                onClick = { model.setUiFont(value) })
        }
    }
    FrostRows {
        // The switch reads on for any weight of 700 or more, so 700 and 800 both show on while 600
        // shows off.
        FrostRow(
            "Bold text",
            trailing = { FrostSwitch(settings.uiFontWeight >= 700, onChange = { model.setBoldText(it) }) },
        )
    }

    SectionLabel("Display")
    // The stored disableAnimations flag is left untouched while power saving is on, so the row
    // shows it again as "on" or "off" once powerOn turns false.
    FrostRows {
        // While power saving is on, motion is reduced by the system and the switch is locked.
        FrostRow(
            "Reduce motion",
            value = if (powerOn) "system" else if (settings.disableAnimations) "on" else "off",
            trailing = {
                FrostSwitch(
                    powerOn || settings.disableAnimations,
                    onChange = { model.setReduceMotion(it) },
                    enabled = !powerOn,
                )
            },
        )
    }
}

@Composable
fun FontRow(label: String, tag: String, family: FontFamily, selected: Boolean, isLast: Boolean, onClick: () -> Unit) {
    // The whole row is selectable with the radio-button role, so tapping anywhere on it calls
    // onClick, and the minimum row height is applied before the vertical padding.
    Row(
        Modifier.fillMaxWidth()
            .then(if (!isLast) Modifier.hairlineTop() else Modifier)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .defaultMinSize(minHeight = FrostSize.row).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FrostRadio(selected, onClick)
        // The weight makes the label take the remaining width, pushing the tag to the row's end,
        // and each label is drawn in its own font family.
        Text(label, Modifier.weight(1f), color = DropColors.Tx, style = FrostSans.styles.body.copy(fontWeight = FontWeight.SemiBold, fontFamily = family))
        Tag(tag)
    }
}
