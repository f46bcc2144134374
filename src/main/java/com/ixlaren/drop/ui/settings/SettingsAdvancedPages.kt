/*
 * Two settings pages built as composables. AdvancedMenuPage reads power-on and lock-expiry state
 * from the view model and turns them into a reset gate; the re-roll row opens the reset sheet only
 * when that gate is Ready. SessionPage maps the stored auto-off default to a preset index or to
 * custom mode, and its minutes field writes valid values straight back through model.update. The
 * preset and label lists line up by index, and the label list has one extra entry for custom.
 */
package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.data.ResetInstallation.Gate
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.components.NumberField

@Composable
internal fun AdvancedMenuPage(
    model: SettingsViewModel,
    settings: Settings,
    debuggable: Boolean,
    open: (String) -> Unit,
) {
    val powerOn by model.powerOn.collectAsState()
    val lockedUntilMs by model.lockedUntilMs.collectAsState()
    // Plain remember, not rememberSaveable, so an open sheet is closed again when the composable
    // is recreated.
    var showReset by remember { mutableStateOf(false) }
    // An active rules lock wins over power-on; only a free state may reset.
    val resetGate = when {
        // A lock whose expiry is already past falls through: with an expiry of 1000 and a current
        // time of 2000, the gate is decided by power-on alone.
        lockedUntilMs != null && lockedUntilMs!! > System.currentTimeMillis() -> Gate.Locked
        powerOn -> Gate.PowerOn
        else -> Gate.Ready
    }

    Spacer(Modifier.height(8.dp))

    FrostRows {
        SpawnReplaceSection(settings, debuggable, open)
    }

    Spacer(Modifier.height(14.dp))

    // Re-roll to a new state — opens the reset sheet, only while the gate is ready.
    FrostRows {
        FrostRow(
            "Re-roll to a new state", icon = FrostIcons.refresh,
            subtitle = "Generates a fresh set of rules — they apply once the rigger confirms",
            trailing = { Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, tint = DropColors.Mut, modifier = Modifier.size(15.dp)) },
            onClick = if (resetGate == Gate.Ready) ({ showReset = true }) else null,
        )
    }

    // The sheet's dismiss callback clears the flag, which removes the sheet.
    if (showReset) ResetSheet { showReset = false }
}

@Composable
internal fun SessionPage(model: SettingsViewModel, settings: Settings, open: (String) -> Unit) {
    // indexOf gives -1 for a value that is not a preset, such as 45 minutes (2,700,000 ms), and
    // that starts custom mode.
    val autoIdx = AUTO_OFF_PRESETS.indexOf(settings.autoOffDefaultMs)
    var customMode by rememberSaveable { mutableStateOf(autoIdx < 0) }
    var customInput by rememberSaveable {
        // Integer division truncates, so 90 seconds shows as 1 and anything under a minute falls
        // back to "1".
        val min = settings.autoOffDefaultMs / 60_000
        mutableStateOf(if (min >= 1) min.toString() else "1")
    }
    // A value that is not one of the presets shows as the trailing "custom" label.
    val selected = if (customMode || autoIdx < 0) AUTO_OFF_LABELS.lastIndex else autoIdx

    Spacer(Modifier.height(8.dp))

    FrostRows {
        AutoOffSection(model, settings, selected, customMode, { customMode = it }, open) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Digits only; a value from 1 minute up to 7 days is saved at once.
                NumberField(customInput, { text ->
                    customInput = text.filter { it.isDigit() }.take(5)
                    // 10080 minutes is 7 days. The five-digit cap still lets the field show 20000,
                    // but that value is not saved. Entering 45 stores 2,700,000 ms.
                    customInput.toLongOrNull()?.takeIf { it in 1L..10080L }?.let { minutes ->
                        model.update { it.copy(autoOffDefaultMs = minutes * 60_000L) }
                    }
                }, Modifier, "minutes")
            }
        }
    }
}

/**
 * 0L stands for off. Each entry shares its index with AUTO_OFF_LABELS.
 */
internal val AUTO_OFF_PRESETS = listOf<Long?>(0L, 30 * 60_000L, 60 * 60_000L, 2 * 60 * 60_000L)

/**
 * The last label, custom, has no preset, which is why SessionPage selects it through lastIndex.
 */
internal val AUTO_OFF_LABELS = listOf("off", "30m", "1h", "2h", "custom")
