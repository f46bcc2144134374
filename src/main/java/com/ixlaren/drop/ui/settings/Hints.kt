package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.FrostRadio
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.OutlineButton
import com.ixlaren.drop.ui.components.Tone
import kotlin.math.roundToInt

/** The detectors a settings page can find switched off; [turnOn] is null where no switch exists. */
enum class DetectorKind(val label: String, val turnOn: ((Settings) -> Settings)?) {
    Visual("Visual detection", { it.copy(nsfwEnabled = true) }),
    Text("Text detection", { it.copy(textEnabled = true) }),
    Speech("Speech", { it.copy(speechEnabled = true) }),
    SystemAudio("System audio", { it.copy(audioOutEnabled = true) }),
    Blink("Blink", { it.copy(blinkEnabled = true) }),
    Pose("Pose", null),
}

/** Says a detector is off, with a Turn on where the detector has a switch. */
@Composable
fun OffBar(model: SettingsViewModel, kind: DetectorKind, text: String = kind.label) {
    val turnOn = kind.turnOn
    Banner(
        if (turnOn != null) "$text is off" else "$text is not on the phone yet",
        Modifier.padding(vertical = 10.dp), Tone.Warn,
        action = turnOn?.let { { OutlineButton("Turn on") { model.update(it) } } },
    )
}

/** Picks the NSFW model: a row per model, with its download state and a Download where missing. */
@Composable
fun ModelSheet(model: SettingsViewModel, settings: Settings, onDismiss: () -> Unit) {
    val states by model.modelStates.collectAsState()
    val selected = NsfwModel.fromPref(settings.nsfwModel)
    FrostSheet(onDismiss, title = "Detector model") {
        NsfwModel.entries.forEachIndexed { index, m ->
            // Models without a known state are treated as not downloaded.
            val state = states[m] ?: ModelState.Missing
            val detail = when (state) {
                is ModelState.Downloading -> state.progress?.let { "downloading ${(it * 100).roundToInt()}%" } ?: "downloading…"
                is ModelState.Failed -> "download failed"
                is ModelState.Missing -> "${m.sizeMb} MB · AGPL-3.0 · not downloaded"
                else -> "${m.sizeMb} MB · AGPL-3.0 · on this phone"
            }
            FrostRow(m.label, subtitle = detail, first = index == 0,
                onClick = { model.update { it.copy(nsfwModel = m.id) } },
                trailing = {
                    if (state is ModelState.Missing) OutlineButton("Download") { model.downloadModel(m.id) }
                    else FrostRadio(m == selected, null)
                })
        }
    }
}
