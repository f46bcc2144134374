package com.ixlaren.drop.ui.settings

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.ValueTone

/**
 * The in-app Settings screen — a drill-down menu. Tapping a row that has children
 * pushes its page key onto the stack, and the system back gesture (via [BackHandler])
 * pops one level.
 *
 * The page stack is saved with rememberSaveable so a rotation or the OS killing Drop
 * mid-edit doesn't kick the user back to the menu.
 */
@Composable
fun RootMenu(
    model: SettingsViewModel,
    settings: Settings,
    versionName: String,
    tab: Int,
    navigate: (String) -> Unit,
    actions: DropAppActions,
) {
    val profileSummary by model.profileSummary.collectAsState()
    val onlineState by model.onlineState.collectAsState()
    val chasterLinked by model.chasterLinked.collectAsState()

    // Capture-readiness pill shown on the Capture row, derived from the permission
    // flags on each recomposition.
    val ctx = LocalContext.current
    val pm = rememberPermissionState(tab)
    val capturePillReady = pm.overlay && pm.notifications && pm.batteryUnrestricted
    val (capturePillVal, capturePillTone) = when {
        // Overlay and notifications are the hard requirements, so missing either one shows ACTION
        // NEEDED even if battery is unrestricted. When only the battery exemption is missing, the
        // row shows CHECK BATTERY. All three granted shows OK.
        !capturePillReady && !(pm.overlay && pm.notifications) -> "ACTION NEEDED" to ValueTone.Err
        !capturePillReady -> "CHECK BATTERY" to ValueTone.Warn
        else -> "OK" to ValueTone.Acc
    }

    Spacer(Modifier.height(8.dp))

    // Main menu — three groups.
    FrostRows {
        MenuRow(
            label = "Rules & Limits",
            subtitle = "all your rules are synced to Drop from your chastity app — nothing to do here",
            onClick = { openSite(ctx, "https://chaster.app/") },
        )
    }

    SectionLabel("This device")
    FrostRows {
        MenuRow(
            label = "Capture",
            subtitle = "permissions & this device",
            value = capturePillVal,
            valueTone = capturePillTone,
            onClick = { navigate("capture") },
        )
        MenuRow(
            label = "Detection",
            subtitle = "visual · text · audio · facial — all on-device",
            onClick = { navigate("detection") },
        )
        // ON when any one integration is active; Chaster comes from the view model, the rest from
        // settings.
        MenuRow(
            label = "Integrations",
            subtitle = "OpenShock · Intiface · Chaster · PuppyClicker",
            value = if (chasterLinked || settings.openShockEnabled || settings.intifaceEnabled || onlineState.puppyclickerLinked) "ON" else "OFF",
            onClick = { navigate("integrations") },
        )
        ThemePickerRow(navigate)
        MenuRow(
            label = "Advanced (unsafe)",
            subtitle = "deep / destructive settings",
            onClick = { navigate("advanced") },
        )
        MenuRow(
            label = "About this app",
            value = versionName,
            onClick = { navigate("about") },
        )
    }

    SectionLabel("exampleco")
    FrostRows {
        // Any online state other than signed-in or offline, such as not yet known, shows OFF.
        MenuRow(
            label = "Account",
            subtitle = if (onlineState.signedIn) "session active" else "watch a partner · receive effects · browse the catalog",
            value = when (if (onlineState.signedIn) "signed-in" else "") {
                "signed-in" -> "ONLINE"
                "offline" -> "OFFLINE"
                else -> "OFF"
            },
            onClick = { openSite(ctx, "https://account.example/") },
        )
    }
}

@Composable
fun SettingsScreen(
    model: SettingsViewModel,
    tab: Int,
    stackCommand: List<String>,
    stackCommandNonce: Int,
    actions: DropAppActions,
    onBack: (() -> Unit)?,
) {
    val context = LocalContext.current
    val settings by model.settings.collectAsState()
    // Wrapping onBack lets the remembered pop lambda keep calling the latest callback without
    // being rebuilt when the caller passes a new one.
    val onBackState = rememberUpdatedState(onBack)
    // Page stack, saved across configuration changes and process death.
    val stack = rememberSaveable(
        saver = listSaver<SnapshotStateList<String>, String>(
            save = { it.toList() },
            restore = { it.toMutableStateList() },
        ),
        init = { mutableStateListOf<String>() },
    )
    var currentBack = rememberSaveable { mutableIntStateOf(0) }

    // Keyed on the nonce, not the list, so sending the same command twice runs it twice as long as
    // the nonce changes. A command whose first element is not clear, replace or push, or an empty
    // list, leaves the stack as it is.
    LaunchedEffect(stackCommandNonce) {
        when (stackCommand.firstOrNull()) {
            "clear" -> stack.clear()
            "replace" -> {
                // A replace carrying only the verb empties the stack, which returns to the root
                // menu.
                stack.clear()
                stack.addAll(stackCommand.drop(1))
            }

            "push" -> stack.addAll(stackCommand.drop(1))
        }
    }
    // Back takes one step up the menu, the same way the system back gesture does.
    // Declared BEFORE the BackHandler that captures it.
    val pop = remember(stack, currentBack, onBackState) {
        { handleBack(stack, onBackState, currentBack, false) }
    }
    // A null page means the stack is empty, which is the root menu.
    val page = stack.lastOrNull()
    // Intercept the system back gesture so it steps UP the menu instead of
    // closing the activity. Only armed while a page is open; on the root menu
    // the default behavior is kept.
    BackHandler(enabled = stack.isNotEmpty()) { pop() }
    // Pushes are not de-duplicated. Navigating to the same key twice stacks it twice and takes two
    // back steps to undo.
    val navigate: (String) -> Unit = { stack += it }

    // Per-page edges whenever the open page changes; disposal catches
    // rotation/activity tear-down while a page is open.
    LaunchedEffect(page) { actions.onSettingsPage(page, pop) }
    // Keyed on Unit, so this fires only once, when the whole settings screen leaves composition,
    // not on page changes.
    DisposableEffect(Unit) { onDispose { actions.onSettingsClosed() } }

    // Read once per composition lifetime. The flag comes from the installed manifest and cannot
    // change while running.
    val debuggable = remember { (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 }
    val versionName = remember {
        // If the lookup throws or versionName is null, the label falls back to "dev".
        runCatching {
            // getPackageInfo(String, Int) is deprecated on newer API levels but still works
            // everywhere.
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "dev"
    }

    // Fill the available height, scroll internally, and reserve room at the foot
    // so the last row is never flush against the nav bar. The licenses page instead
    // fills the full area (no outer scroll) so it can host its own scroller.
    val fullBleed = page == "licenses"
    // Padding comes after verticalScroll, so the side and foot padding sit inside the scrolled
    // content and scroll with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .let { if (fullBleed) it else it.verticalScroll(rememberScrollState()) }
            .padding(horizontal = 16.dp)
            .padding(bottom = if (fullBleed) 0.dp else 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A key with no branch here renders an empty page. Back still works because the stack is
        // non-empty.
        when (page) {
            null -> RootMenu(model, settings, versionName, tab, navigate, actions)
            "capture" -> CapturePage(model, settings, tab)
            "detection" -> DetectionMenuPage(model, settings, navigate)
            "detvisual" -> VisualDetectionPage(model, settings, tab)
            "dettext" -> TextDetectionPage(model, settings)
            "detaudio" -> AudioDetectionPage(model, settings)
            "detfacial" -> FacialDetectionPage(model, settings)
            "integrations" -> IntegrationsMenuPage(settings, navigate)
            "chaster" -> ChasterPage(model, settings)
            "openshock" -> OpenShockPage(model, settings)
            "intiface" -> IntifacePage(model, settings)
            "puppyclicker" -> PuppyClickerPage(model, settings)
            "advanced" -> AdvancedMenuPage(model, settings, debuggable, navigate)
            "accessibility" -> AccessibilityPage(model, settings)
            "apikeys" -> ApiKeysPage(model, settings)
            "session" -> SessionPage(model, settings, navigate)
            "media" -> MediaAssetsPage()
            "debug" -> DebugPage(model, settings)
            "about" -> AboutPage(model, settings, versionName, navigate)
            "licenses" -> LicensesPage()
            else -> {}
        }
        // The licenses page fills the area itself, so it gets no foot spacer.
        if (!fullBleed) Spacer(Modifier.height(12.dp))
    }
}
