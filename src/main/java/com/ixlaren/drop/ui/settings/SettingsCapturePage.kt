/*
 * Builds the capture settings page. The permissions section has three rows: each shows a flag from
 * rememberPermissionState, which is given resumeTick, and each opens a system screen or a request
 * dialog. The capture section has rows for sample rate, speech processing and camera, and the pose
 * off bar; every edit goes straight to the view model.
 */
package com.ixlaren.drop.ui.settings

import android.Manifest
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.PowerManager
import android.provider.Settings
import android.view.Display
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.SectionLabel
import kotlin.math.roundToInt

@Composable
fun CapturePage(model: SettingsViewModel, settings: SettingsRepository.Settings, resumeTick: Int) {
    val context = LocalContext.current
    val perms = rememberPermissionState(resumeTick)
    // The result callback is empty, so a grant or denial changes nothing here by itself; the
    // Notifications row only shows it once perms reports the new state.
    val permissionRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Refresh rate of the default display, 60 Hz when it can't be read.
    val displayHz = remember {
        // Read once, with no remember key; a 59.94 Hz panel rounds to 60, and a missing display
        // manager or display falls back to 60.
        context.getSystemService(DisplayManager::class.java)
            ?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate?.roundToInt() ?: 60
    }

    SectionLabel("Permissions")
    FrostRows {
        PermissionRow("Overlay", "Draws the effects over other apps.",
            perms.overlay) { openOverlaySettings(context) }
        PermissionRow("Notifications", "Lets the capture keep running and shows its status.",
            perms.notifications) { permissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS) }
        PermissionRow("Battery", "Exempts the app from doze so detection keeps running.",
            perms.batteryUnrestricted) { requestIgnoreBatteryOptimizations(context) }
    }
    SectionLabel("Capture")
    FrostRows {
        FpsFormRow("displayFps", "Display sample rate",
            if (settings.captureFpsLimit == 0) displayHz else settings.captureFpsLimit, FPS_OPTIONS, FPS_LABELS, 2f, {
                val hz = FPS_OPTIONS[it]
                // The first argument keeps the stored choice, with 0 for display, and the second
                // is the concrete rate: index 3 calls setFps(0, displayHz) and index 1 calls
                // setFps(30, 30).
                model.setFps(hz, if (hz == 0) displayHz else hz)
            }, displayHz)
        SelectFormRow("processingUnit", "Speech processing", "autoMeansCpu",
            SPEECH_PROCESSING, SPEECH_PROCESSING_LABELS, selected = settings.speechProcessing) {
            model.setSpeechProcessing(it)
        }
        NewLineFormRow("captureCamera", "Capture camera", selected = settings.blinkCamera) {
            model.setCaptureCamera(it)
        }
        OffBar(model, DetectorKind.Pose, "Pose")
    }
}

/**
 * Parallel to FPS_LABELS by index, so the trailing 0 pairs with the display label.
 */
val FPS_OPTIONS = listOf(15, 30, 60, 0)

val FPS_LABELS = listOf("15", "30", "60", "display")
