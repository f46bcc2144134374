package com.ixlaren.drop.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostRow

/**
 * Snapshot of three permission flags; two snapshots are equal only when all three flags match.
 *
 * Hash uses only the three flags that equals compares, so equal states always hash alike.
 * Output lists the flags in constructor order: overlay, notifications, batteryUnrestricted.
 */
data class PermissionState(
    val overlay: Boolean,
    val notifications: Boolean,
    val batteryUnrestricted: Boolean,
)

@Composable
fun rememberPermissionState(resumeTick: Int): PermissionState {
    val context = LocalContext.current
    val state = remember { mutableStateOf(readPermissions(context)) }
    // Keyed on resumeTick, this also runs once on first composition, right after the initial read.
    LaunchedEffect(resumeTick) { state.value = readPermissions(context) }
    return state.value
}

/**
 * Battery counts as granted when PowerManager is unavailable, so no Allow button appears for it.
 */
fun readPermissions(context: Context) = PermissionState(
    overlay = Settings.canDrawOverlays(context),
    notifications = NotificationManagerCompat.from(context).areNotificationsEnabled(),
    batteryUnrestricted = context.getSystemService(PowerManager::class.java)
        ?.isIgnoringBatteryOptimizations(context.packageName) ?: true,
)

@Composable
fun PermissionRow(title: String, desc: String, granted: Boolean,
                  first: Boolean = false, action: () -> Unit) {
    // Allow is shown only while the permission is missing.
    FrostRow(title, subtitle = desc, trailing = {
        if (!granted) FrostButton("Allow", action, size = ButtonSize.Small)
    }, first = first)
}

/** Opens the system page where the user lets this app draw over other apps. */
fun openOverlaySettings(context: Context) {
    runCatching { context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))) }
}

/**
 * Asks the system to exempt this app from battery optimisation; where that screen can't start, the
 * general list opens instead, and if that fails too nothing happens.
 */
fun requestIgnoreBatteryOptimizations(context: Context) {
    val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
    if (runCatching { context.startActivity(request) }.isFailure) {
        runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
    }
}

/**
 * Open a URL with ACTION_VIEW. If no app can handle the link the call does nothing,
 * so the tap never crashes.
 */
fun openSite(context: Context, url: String) {
    // runCatching swallows the exception thrown when no activity resolves the intent, as well as
    // any other failure from startActivity.
    runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url))) }
}
