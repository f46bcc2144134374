package com.ixlaren.drop.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.data.ResetInstallation
import com.ixlaren.drop.ui.components.CenterSheet
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.Seg
import kotlinx.coroutines.launch
import java.io.File

/** The Advanced menu's links: Session, and Debug on debuggable builds ([debuggable]). */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun SpawnReplaceSection(settings: Settings, debuggable: Boolean, open: (String) -> Unit) {
    FrostRow("Session", subtitle = "auto-off and media assets", icon = FrostIcons.clock, first = true, onClick = { open("session") })
    if (debuggable) FrostRow("Debug", subtitle = "overlay and capture stats", icon = FrostIcons.sliders, onClick = { open("debug") })
}

/**
 * Auto-off: a preset per segment, the last one ("custom") showing [custom] for minutes; then
 * the link to the media assets page.
 */
@Composable
internal fun AutoOffSection(
    model: SettingsViewModel,
    settings: Settings,
    selected: Int,
    customMode: Boolean,
    setCustomMode: (Boolean) -> Unit,
    open: (String) -> Unit,
    custom: @Composable () -> Unit,
) {
    FrostRow("Auto-off", subtitle = "turns Sub Control off after this long", first = true, stacked = true, trailing = {
        Seg(AUTO_OFF_LABELS, selected, { i ->
            val preset = AUTO_OFF_PRESETS.getOrNull(i)
            setCustomMode(preset == null)
            if (preset != null) model.update { it.copy(autoOffDefaultMs = preset) }
        }, fill = true)
    })
    if (customMode) FrostRow("Custom", trailing = custom)
    FrostRow("Media assets", subtitle = "images and sounds your effects use", icon = FrostIcons.library, onClick = { open("media") })
}

/** Confirms and runs the reset; the installation refuses it itself while locked or on. */
@Composable
internal fun ResetSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    CenterSheet(
        "Reset your Sub Control installation",
        "permanent. your account and downloaded models are kept",
        "Reset",
        {
            val reset = ResetInstallation(File(context.filesDir, "state"), AppGraph.settingsRepository, AppGraph.sessionStore)
            scope.launch {
                reset.run()
                // The profiles are shown from what is left on disk.
                AppGraph.profileRepository.reload()
                onDismiss()
            }
        },
        onDismiss,
        danger = true,
    )
}
