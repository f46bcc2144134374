/*
 * Builds the Compose settings screens for detection. There is a menu that lists four detectors,
 * each with an on/off switch and a route to its own page, and there are detail pages for text
 * recognition and the visual model. Most edits go back through SettingsViewModel as model.update
 * on a copied Settings. Live values are collected as state from the view model's flows and from
 * DropService. Segmented choices save the entry from the option lists at the top that sits at the
 * tapped index, so the list order links what is shown to what is stored.
 */
package com.ixlaren.drop.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.getSystemService

import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.NsfwModelSource
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.components.AdvancedDisclosure
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.OutlineButton
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.Tag
import com.ixlaren.drop.ui.components.Tone

import kotlin.math.roundToInt

/**
 * These are the stored backend values. PROCESSING_LABELS holds the shown text at the same indices,
 * so both lists must keep the same order and length.
 */
val PROCESSING_OPTIONS = listOf("auto", "cpu", "nnapi")
val PROCESSING_LABELS = listOf("auto", "CPU", "NNAPI")
val OCR_RES_OPTIONS = listOf("native", "1080p", "720p")
/**
 * These are raster sizes in pixels. The Seg shows them as text and stores the Int at the chosen
 * index.
 */
val INPUT_SIZE_OPTIONS = listOf(320, 416, 640, 1280)

@Composable
internal fun DetectionMenuPage(model: SettingsViewModel, settings: Settings, open: (String) -> Unit) {
    val run by DropService.state.collectAsState()
    // Held with rememberSaveable, so the Advanced section stays open when the screen is recreated.
    val advanced = rememberSaveable { mutableStateOf(false) }
    val ctx = LocalContext.current
    Spacer(Modifier.height(8.dp))
    FrostRows {
        // Each row's tap passes a route string to open. The switch writes the flag directly,
        // without leaving the menu.
        DetectorRow("Visual · NSFW", "case damage + wear model", FrostIcons.eye,
            settings.nsfwEnabled, { model.update { s -> s.copy(nsfwEnabled = it) } },
            { open("detvisual") })
        DetectorRow("Text · OCR", "collar text + forced-output panels", FrostIcons.text,
            settings.textEnabled, { model.update { s -> s.copy(textEnabled = it) } },
            { open("dettext") })
        // Speech and blink go through their own view model setters rather than a plain Settings
        // copy.
        DetectorRow("Audio · speech", "spoken words + device audio", FrostIcons.mic,
            settings.speechEnabled, { model.setSpeechEnabled(it) },
            { open("detaudio") })
        DetectorRow("Facial · blink", "blinks on the camera", FrostIcons.face,
            settings.blinkEnabled, { model.setBlinkEnabled(it) },
            { open("detfacial") })
    }
    AdvancedDisclosure(advanced.value, { advanced.value = !advanced.value }) {
        FrostRows {
            FrostRow("Benchmark", subtitle = "log per-frame timings for the pipeline table", trailing = {
                FrostToggle(settings.benchmark, { model.update { s -> s.copy(benchmark = it) } })
            })
            val fps by DropService.captureFps.collectAsState()
            // The checks run in order: service off wins over benchmark off, and benchmark off wins
            // over no screen width yet. For example, running with benchmark on, width 1080, height
            // 2400 and 29.6 fps gives "1080x2400 · capture 30 fps · collecting…".
            val pipelineText = when {
                !run.running -> "turn Sub Control on"
                !settings.benchmark -> "turn Benchmark on"
                run.screenWidth <= 0 -> "collecting…"
                else -> "${run.screenWidth}x${run.screenHeight} · capture ${fps.roundToInt()} fps · collecting…"
            }
            // Copy puts the same string the row shows on the clipboard. If getSystemService
            // returns no ClipboardManager, the tap does nothing.
            FrostRow("Pipeline", subtitle = pipelineText, trailing = {
                OutlineButton("Copy", onClick = {
                    ctx.getSystemService<ClipboardManager>()
                        ?.setPrimaryClip(ClipData.newPlainText("drop benchmark", pipelineText))
                })
            })
        }
    }
}

/** One row in the Detection menu — title, reading, on/off switch, tap through. */
@Suppress("LongParameterList")
@Composable
internal fun DetectorRow(
    title: String, reading: String, icon: ImageVector,
    on: Boolean, onOnChange: (Boolean) -> Unit, onClick: (() -> Unit)?,
    indent: Boolean = false, enabled: Boolean = true,
) {
    // When enabled is false, the switch is replaced by NotOnPhoneSwitch. The indent parameter is
    // not read.
    FrostRow(title, subtitle = reading, icon = icon, active = on,
        onClick = onClick, trailing = {
        if (enabled) FrostToggle(on, onOnChange)
        else NotOnPhoneSwitch(on, onOnChange)
    })
}

/** Shows the switch only while it is on; otherwise a muted tag. */
@Composable
internal fun NotOnPhoneSwitch(on: Boolean, onChange: (Boolean) -> Unit) {
    // When off, no switch is drawn, so such a detector can be switched off here but not back on.
    if (on) FrostToggle(true, onChange) else {
        Tag("not on the phone yet")
    }
}

@Composable
internal fun TextDetectionPage(model: SettingsViewModel, settings: Settings) {
    val tracking by model.trackSmoothingMs.collectAsState()
    // Holds the last typed value in milliseconds. It stays set until the tracking flow reports
    // that same value, so the field shows the edit instead of a stale stored value.
    val focusedMs = remember { mutableStateOf<Long?>(null) }
    // Drop the pending edit once the stored value has caught up with it.
    LaunchedEffect(tracking) {
        // While no edit is pending the value is null, which never equals tracking, so nothing
        // changes.
        if (focusedMs.value == tracking) focusedMs.value = null
    }
    Spacer(Modifier.height(8.dp))
    FrostRows {
        ToggleRow("Collar text", "recognises collar names, public titles and pronoun loops",
            settings.textEnabled, { model.update { s -> s.copy(textEnabled = it) } })
    }
    // The controls below stay editable while text detection is off. Only the extra bar is added.
    if (!settings.textEnabled) OffBar(model, DetectorKind.Text)
    FrostRows {
        // indexOf gives -1 for a stored value not in the list. coerceAtLeast(0) then highlights
        // the first option, "native", while the stored value stays unchanged until a tap.
        FrostRow("OCR input resolution", subtitle = "lower is faster, higher reads smaller text", trailing = {
            Seg(OCR_RES_OPTIONS, OCR_RES_OPTIONS.indexOf(settings.ocrResolution).coerceAtLeast(0),
                { i -> model.update { s -> s.copy(ocrResolution = OCR_RES_OPTIONS[i]) } }, fill = true)
        })
        FrostRow("Processing", subtitle = "inference backend", trailing = {
            Seg(PROCESSING_LABELS, PROCESSING_OPTIONS.indexOf(settings.processing).coerceAtLeast(0),
                { i -> model.update { s -> s.copy(processing = PROCESSING_OPTIONS[i]) } }, fill = true)
        })
        // Input that is not a number is ignored. 0 is stored as typed, and the title reads it as
        // all threads.
        FrostRow("Max threads (0 = all)", subtitle = "text recognition worker threads", trailing = {
            NumberField("${settings.threads}", onChange = { v -> v.toIntOrNull()?.let { n ->
                model.update { s -> s.copy(threads = n) } } }, width = 68.dp)
        })
        // The field shows frames, at 50 ms per frame. Typing 4 stores 200 ms. Typing 0 or a
        // negative number stores the 50 ms floor, so the field then shows 1.
        FrostRow("Smoothing", subtitle = "boxes average over roughly this many frames", trailing = {
            NumberField("${(focusedMs.value ?: tracking) / 50}", onChange = { v ->
                v.toLongOrNull()?.let { n ->
                    val applied = (n * 50).coerceAtLeast(50)
                    // Set before the view model call so the field shows the applied value at once,
                    // before the flow catches up.
                    focusedMs.value = applied
                    model.setTrackSmoothingMs(applied)
                }
            }, width = 68.dp)
        })
        Note("Smoothing trades latency for wobble.")
    }
}

/** A title, subtitle and switch. The last parameter is not read. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ToggleRow(
    title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit,
    indent: Boolean = false, enabled: Boolean = true,
) {
    FrostRow(title, subtitle = subtitle, trailing = {
        FrostToggle(checked, onChange)
    })
}

@Composable
internal fun VisualDetectionPage(model: SettingsViewModel, settings: Settings, runSeq: Int) {
    val selectedPref by model.selectedNsfwModel.collectAsState()
    // The label, size and download source shown below all come from the model that fromPref
    // returns for the stored preference.
    val selected = NsfwModel.fromPref(selectedPref)
    val modelState by model.nsfwModelState.collectAsState()
    val clearFrames by model.nsfwClearAfterMisses.collectAsState()
    val modelSheet = remember { mutableStateOf(false) }
    val usingCustom = settings.nsfwCustomModelPath.isNotBlank()
    // Re-reads the model state on first composition and again each time runSeq changes.
    LaunchedEffect(runSeq) { model.refreshNsfwModelState() }
    Spacer(Modifier.height(8.dp))
    FrostRows {
        ToggleRow("Visual", "case damage + explicit overlay",
            settings.nsfwEnabled, { model.update { s -> s.copy(nsfwEnabled = it) } })
    }
    if (!settings.nsfwEnabled) OffBar(model, DetectorKind.Visual)
    // The banner appears only for a downloadable model that is missing or whose last attempt
    // failed. In the failed case the button reads Retry instead of Download, but both call the
    // same download.
    if (selected.source is NsfwModelSource.Download && (modelState is ModelState.Missing || modelState is ModelState.Failed)) {
        Spacer(Modifier.height(10.dp))
        Banner(selected.label + " is not downloaded · " + selected.sizeMb + " MB from the upstream project",
            tone = Tone.Acc, filled = true, icon = FrostIcons.download, action = {
                OutlineButton(if (modelState is ModelState.Failed) "Retry" else "Download",
                    onClick = { model.downloadNsfwModel() })
            })
        Spacer(Modifier.height(4.dp))
    }
    FrostRows {
        // Tapping the row opens the model sheet. The subtitle adds "not downloaded" only in the
        // Missing state, not in Failed.
        FrostRow(selected.label,
            subtitle = if (modelState is ModelState.Missing) "${selected.sizeMb} MB · not downloaded"
            else "${selected.sizeMb} MB",
            onClick = { modelSheet.value = true })
        FrostRow("Clear after safe frames",
            subtitle = "a confident catch clears after $clearFrames safe model frames", trailing = {
                NumberField("$clearFrames", onChange = { v ->
                    v.toIntOrNull()?.let { n ->
                        if (settings.nsfwClearAfterMisses == null || n != settings.nsfwClearAfterMisses)
                            // Writes when nothing is stored yet, even if n equals the shown
                            // default, or when n differs from the stored count. Retyping the same
                            // stored number writes nothing.
                            model.update { s -> s.copy(nsfwClearAfterMisses = n) }
                    }
                }, width = 68.dp)
            })
    }
    SectionLabel("Custom models only")
    FrostRows {
        // These controls are disabled unless a custom model path is set, meaning not blank.
        FrostRow("Model input size", subtitle = "raster the custom model was trained at", trailing = {
            Seg(INPUT_SIZE_OPTIONS.map { it.toString() },
                INPUT_SIZE_OPTIONS.indexOf(settings.nsfwCustomInputSize).coerceAtLeast(0),
                { i -> model.update { s -> s.copy(nsfwCustomInputSize = INPUT_SIZE_OPTIONS[i]) } },
                fill = true, enabled = usingCustom)
        })
        FrostRow("Threshold", subtitle = settings.nsfwCustomThreshold.toString())
        // The value is rounded to two decimals, so 0.437 becomes 0.44. A write happens only when
        // the rounded value changes, so small drags inside one step send no update.
        Slider(settings.nsfwCustomThreshold, onValueChange = { v ->
            val rounded = (v * 100).roundToInt() / 100f
            if (rounded != settings.nsfwCustomThreshold) model.update { s -> s.copy(nsfwCustomThreshold = rounded) }
        }, enabled = usingCustom)
    }
    Spacer(Modifier.height(10.dp))
    Note("Applies after a restart.")
    // The sheet stays shown until its close callback clears the flag.
    if (modelSheet.value) ModelSheet(model, settings, { modelSheet.value = false })
}
