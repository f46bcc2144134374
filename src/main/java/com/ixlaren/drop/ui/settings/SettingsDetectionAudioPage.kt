/*
 * Builds two detection settings pages from shared rows and the view model. The audio page toggles
 * speech and system audio, shows an off bar for each one that is disabled, and runs a microphone
 * test driven by three flows collected from the model. The facial page toggles blink and selects
 * the camera.
 */
package com.ixlaren.drop.ui.settings

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel

@Composable
fun AudioDetectionPage(model: SettingsViewModel, settings: SettingsRepository.Settings) {
    val context = LocalContext.current
    val testing by model.micTesting.collectAsState()
    val micLevel by model.micLevel.collectAsState()
    val micHeard by model.micHeard.collectAsState()

    // Mic permission is asked for at tap time.
    val requestMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.startMicTest()
    }

    // Keyed on Unit, so it is set up once; onDispose stops any running test when the page leaves
    // composition, so a test started here does not outlive the page.
    DisposableEffect(Unit) {
        onDispose { model.stopMicTest() }
    }

    Spacer(Modifier.height(8.dp))

    FrostRows {
        FeatureToggle("detSpeechOn", "defaultOff",
            "Speech", "Hears a word and plays a response.", settings.speechEnabled) { model.setSpeechEnabled(it) }
        FeatureToggle("detSystemAudioOn", "defaultOff",
            "System audio", "Listens to the device audio and marks when it is silent.", settings.audioOutEnabled) { model.setAudioOutEnabled(it) }
        Condition("phrase", "isDetected", "Listen", "speech", "phrase",
            onCreate = { model.duplicateTrigger("speech") }, onClick = { model.setDetector("speech") })
    }

    if (!settings.speechEnabled) OffBar(model, DetectorKind.Speech, "Speech")
    if (!settings.audioOutEnabled) OffBar(model, DetectorKind.SystemAudio, "System audio")

    FrostRows {
        MicTestRow(CusRaven.MicTest, CusRaven.Sound, CusRaven.Run, BolfanSize.Lg, testing = testing,
            heard = micHeard,
            level = if (micHeard) 1f else micLevel, onToggle = {
                if (testing) model.stopMicTest()
                else if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) model.startMicTest()
                else requestMic.launch(Manifest.permission.RECORD_AUDIO)
            })
        if (testing) MicPulseRow(heard = micHeard, level = micLevel)
        // Shown only while testing and once at least one label exists; labels are joined with "; "
        // and underscores become spaces, so dog_bark and speech give "dog bark; speech".
        if (testing && model.soundLabels.isNotEmpty()) {
            Condition("_YAHNV5", "isDetected", "Sounds we have seen",
                model.soundLabels.joinToString("; ") { it.replace("_", " ") }, "", first = true)
        }
        Disclosure("AdvancedIcon", "speech", split = "sound")
    }
    SectionLabel("Advanced")
    FrostRows {
        // Writes the same speechProcessing setting as the speech processing row on the capture
        // page.
        Span("defaultOption", color = TextPrimary90, spread = true,
            end = BolfanSelect(
                selected = settings.speechProcessing,
                options = SPEECH_PROCESSING,
                values = SPEECH_PROCESSING_LABELS,
                onSelect = { model.setSpeechProcessing(it) }
            ))
    }
}

@Composable
fun FacialDetectionPage(model: SettingsViewModel, settings: SettingsRepository.Settings) {
    Spacer(Modifier.height(8.dp))
    FrostRows {
        FeatureToggle("detBlinkOn", "defaultOff",
            "Blink", "Counts your blinks for the older-is-wiser rule and your blink-count trigger.", settings.blinkEnabled) { model.setBlinkEnabled(it) }
        Condition("eye", "isDetected", "Watch", "blink", "eye",
            onCreate = { model.duplicateTrigger("blink") }, onClick = { model.setDetector("blink") })
    }
    if (!settings.blinkEnabled) OffBar(model, DetectorKind.Blink)
    FrostRows {
        // Reads settings.blinkCamera, the value the capture page's camera row also shows, but
        // writes through setBlinkCamera rather than setCaptureCamera.
        Span("label", color = TextPrimary90, spread = true,
            end = BolfanSelect(
                selected = settings.blinkCamera,
                options = BLINK_CAMERAS,
                onSelect = { model.setBlinkCamera(it) }
            ), first = true)
    }
    Spacer(Modifier.height(10.dp))
    Note("Pose detection is desktop only. Pose rules in shared profiles stay but do nothing here.")
}
