/*
 * Maps a numeric id to the trailing control of one settings row, reading the current value from a
 * Settings snapshot and sending each change to a SettingsViewModel setter. DebugPage builds its
 * screen from rows whose trailing slot calls SettingsDebugControls with a fixed id, so which
 * control appears depends only on the id each row passes. Toggles bind a boolean directly, while
 * segmented controls convert a stored value to a list index and convert the tapped index back.
 */
package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.Seg

/** Trailing toggle and segmented controls for the settings rows, one per [classId]. */
@Composable
internal fun SettingsDebugControls(
    classId: Int,
    settings: Settings,
    model: SettingsViewModel,
) {
    /** Ids 19 and above reach the last branch. */
    when (classId) {
        0 -> {
                FrostToggle(settings.debugOverlay, { model.setDebugOverlay(it) })
        }
        1 -> {
                FrostToggle(settings.autoUpdates, { model.setAutoUpdates(it) })
        }

        2 -> {
                FrostToggle(settings.disableAnimations, { model.setDisableAnimations(it) })
        }
        3 -> {
                FrostToggle(settings.startOnBoot, { model.setStartOnBoot(it) })
        }
        4 -> {
                // The selected segment is the stored limit's position in FPS_OPTIONS. If the
                // stored value is not in the list, indexOf gives -1 and coerceAtLeast(0) turns
                // that into the first segment. The setting is rewritten only when the user taps.
                // FPS_LABELS and FPS_OPTIONS must keep the same length and order.
                Seg(
                    FPS_LABELS, FPS_OPTIONS.indexOf(settings.captureFpsLimit).coerceAtLeast(0),
                    { model.setCaptureFpsLimit(FPS_OPTIONS[it]) },
                )
        }
        5 -> {
                // Uses the same index round trip as the capture limit, pairing
                // SPEECH_PROCESSING_LABELS with SPEECH_PROCESSING by position.
                Seg(
                    SPEECH_PROCESSING_LABELS,
                    SPEECH_PROCESSING.indexOf(settings.speechProcessing).coerceAtLeast(0),
                    { model.setSpeechProcessing(SPEECH_PROCESSING[it]) },
                )
        }
        6 -> {
                // The camera values also serve as the labels, so each segment shows the stored
                // value itself.
                Seg(
                    BLINK_CAMERAS, BLINK_CAMERAS.indexOf(settings.blinkCamera).coerceAtLeast(0),
                    { model.setBlinkCamera(BLINK_CAMERAS[it]) },
                )
        }

        7 -> {
                // Sensitivity is stored as 1..5 and shown as indices 0..4. A stored 3 selects
                // index 2, and tapping index 4 stores 5. Out-of-range values such as 0 or 9 clamp
                // to the first or last segment.
                val v = (settings.blinkSensitivity - 1).coerceIn(0, 4)
                Seg((1..5).map { it.toString() }, v, { model.setBlinkSensitivity(it + 1) })
        }

        8 -> {
                NotOnPhoneSwitch(settings.speechEnabled, { model.setSpeechEnabled(it) })
        }

        9 -> {
                NotOnPhoneSwitch(settings.audioOutEnabled, { model.setAudioOutEnabled(it) })
        }

        10 -> {
                NotOnPhoneSwitch(settings.blinkEnabled, { model.setBlinkEnabled(it) })
        }

        11 -> {
                FrostToggle(settings.benchmark, { model.setBenchmark(it) })
        }

        12 -> {
                Seg(
                    PROCESSING_LABELS, PROCESSING_OPTIONS.indexOf(settings.nsfwProcessing).coerceAtLeast(0),
                    { model.setNsfwProcessing(PROCESSING_OPTIONS[it]) },
                )
        }

        13 -> {
                Seg(
                    OCR_RES_OPTIONS, OCR_RES_OPTIONS.indexOf(settings.ocrResolution).coerceAtLeast(0),
                    { model.setOcrResolution(OCR_RES_OPTIONS[it]) },
                )
        }

        14 -> {
                FrostToggle(settings.ocrCoverUnread, { model.setOcrCoverUnread(it) })
        }

        15 -> {
                FrostToggle(settings.textEnabled, { model.setTextEnabled(it) })
        }

        16 -> {
                FrostToggle(settings.nsfwEnabled, { model.setNsfwEnabled(it) })
        }

        17 -> {
                // Each choice is widened to Long for formatSecondsGap. The selection matches
                // openShockCooldownMs against the same list, so a cooldown that is not among the
                // choices shows as the first segment.
                val gapLabels = OPENSHOCK_GAP_CHOICES.map { formatSecondsGap(it.toLong()) }
                val gapSel = OPENSHOCK_GAP_CHOICES.indexOf(settings.openShockCooldownMs).coerceAtLeast(0)
                Seg(gapLabels, gapSel, { model.setOpenShockCooldownMs(OPENSHOCK_GAP_CHOICES[it])})
        }

        18 -> {
                FrostToggle(settings.intifaceEnabled, { model.setIntifaceEnabled(it) })
        }

        else -> {
                // Negative ids land here as well, so any id outside 0..18 renders the OpenShock
                // switch.
                FrostToggle(settings.openShockEnabled, { model.setOpenShockEnabled(it) })
        }
    }

}

/** The debug page: the app-wide switches and the capture rate limit, each on its control above. */
@Composable
fun DebugPage(model: SettingsViewModel, settings: Settings) {
    Spacer(Modifier.height(8.dp))
    FrostRows {
        // Only this row passes first = true. The ids below appear in screen order 0, 1, 2, 3, 11,
        // 4, so the order on screen differs from numeric order.
        FrostRow("Debug overlay", subtitle = "test rect and capture stats over the screen", first = true,
            trailing = { SettingsDebugControls(0, settings, model) })
        FrostRow("Check for updates", trailing = { SettingsDebugControls(1, settings, model) })
        FrostRow("Disable animations", trailing = { SettingsDebugControls(2, settings, model) })
        FrostRow("Start on boot", trailing = { SettingsDebugControls(3, settings, model) })
        FrostRow("Benchmark", subtitle = "log per-frame timings for the pipeline table",
            trailing = { SettingsDebugControls(11, settings, model) })
        // Only this row sets stacked = true, and it is the only row with a segmented control
        // rather than a toggle.
        FrostRow("Capture rate limit", stacked = true, trailing = { SettingsDebugControls(4, settings, model) })
    }
}
