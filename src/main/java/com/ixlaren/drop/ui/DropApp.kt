/*
 * Hosts the app's root screen: it reads engine, settings, profile, market and account state from
 * the view models, the service and the app graph, and keeps the navigation, overlay and sheet
 * flags in Compose state. The state holders are passed as objects to DropAppActions and to the
 * helper functions, so those can read and change navigation at call time and not just at the first
 * frame. Effects keyed on Unit start the long-running syncs once, and effects keyed on the running
 * flag, the setup result, first launch and the request key react to each change. The Scaffold
 * draws the top bar, bottom nav and main screens, an open overlay is drawn above it, and the modal
 * sheets are drawn after the Box. A small helper turns a name or email into avatar initials.
 */
package com.ixlaren.drop.ui

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ForegroundTracker
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.components.BottomNav
import com.ixlaren.drop.ui.components.CenterSheet
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.LocalRemoteImages
import com.ixlaren.drop.ui.components.NavItem
import com.ixlaren.drop.ui.components.PowerState
import com.ixlaren.drop.ui.control.ControlSheetsHost
import com.ixlaren.drop.integrations.OutputIntegration
import com.ixlaren.drop.integrations.hiddenDoVerbs
import com.ixlaren.drop.ui.profiles.ProfilesViewModel
import com.ixlaren.drop.ui.settings.SettingsViewModel
import android.net.Uri
import com.ixlaren.drop.ui.effects.EffectsViewModel
import com.ixlaren.drop.ui.onboarding.SetupExit
import com.ixlaren.drop.ui.rules.RulesViewModel
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.market.AppLink
import com.ixlaren.drop.ui.notifications.NotificationsSheetHost
import com.ixlaren.drop.ui.market.MarketNav
import androidx.compose.runtime.SideEffect
import com.ixlaren.drop.ui.shell.AccountMenu
import com.ixlaren.drop.ui.shell.LevelSheet
import com.ixlaren.drop.ui.shell.LockSheet
import com.ixlaren.drop.ui.theme.backdrop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The bottom nav's fourth icon comes from this slot whenever the remembered fourth slot is still
 * null.
 */
val FourthSlot = NavSlot(FrostIcons.gamepad)

// Keeps the open overlay across configuration changes and process death.
val OverlaySaver = listSaver<Overlay?, Any>(
    save = { overlay -> overlay?.toSaveList().orEmpty() },
    restore = { saved -> Overlay.fromSaveList(saved) },
)

/**
 * The bottom nav marks the item whose id equals screen.name, and the id it reports goes through
 * NavScreen.valueOf, which throws IllegalArgumentException for a name with no matching NavScreen
 * entry.
 */
val NAV_ITEMS = listOf(
    NavItem("Home", "Home", FrostIcons.home, FrostIcons.homeFill),
    NavItem("Rules", "Rules", FrostIcons.list, FrostIcons.list),
    NavItem("Market", "Market", FrostIcons.marketplace, FrostIcons.marketplaceFill),
    NavItem("Friends", "Control", FrostIcons.gamepad, FrostIcons.gamepad),
    NavItem("Settings", "Settings", FrostIcons.settings, FrostIcons.settingsFill),
)

/**
 * The link is handled each time requestKey changes, firstLaunch drives the one-time auto power-on
 * together with ruleLaunch and onConsume, and index is passed on unchanged to the main screens and
 * the overlay content.
 */
@Composable
fun DropApp(
    index: Int,
    link: AppLink?,
    requestKey: Int,
    firstLaunch: Boolean,
    ruleLaunch: String?,
    onConsume: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // viewModel() returns the instance scoped to the current owner, so each model survives
    // recomposition and configuration changes.
    val main: MainViewModel = viewModel()
    val rules: RulesViewModel = viewModel()
    val effectsModel: EffectsViewModel = viewModel()
    val settingsVm: SettingsViewModel = viewModel()
    val profiles: ProfilesViewModel = viewModel()
    val market: MarketViewModel = viewModel()
    // The State object is kept as well as its delegate, so helpers such as runningState and the
    // top bar read the current value whenever they run.
    val engineState = DropService.state.collectAsState()
    val engine by engineState
    val settings by main.settings.collectAsState()
    val levels by main.levels.collectAsState()
    val serverProfileState = rules.profile.collectAsState()
    val serverProfile by serverProfileState
    val serverEffectNames = rules.effectNames.collectAsState()
    val effects = effectsModel.effects.collectAsState()
    // online stays null until the online store's flow first emits.
    val onlineState = AppGraph.onlineStore.state.collectAsState(initial = null)
    val online by onlineState
    val unreadState = AppGraph.notifications.unread.collectAsState()
    // The people holding control of this session, for the strip under the app bar.
    val viewersState = remember { AppGraph.accountManager.controlRepository.viewers.map { it.viewers } }.collectAsState(emptyList())
    val chasterLinked by settingsVm.chasterLinked.collectAsState()
    // Recomputed whenever settings or the Chaster link change.
    val hiddenVerbs = remember(settings, chasterLinked) {
        AppGraph.outputIntegrations.filterIsInstance<OutputIntegration>().hiddenDoVerbs(settings)
    }

    // Screen and overlay use rememberSaveable, but the sheet flags below use plain remember, so an
    // open sheet closes after a configuration change.
    val screenState = rememberSaveable { mutableStateOf(NavScreen.Home) }
    var screen by screenState
    val overlayState = rememberSaveable(stateSaver = OverlaySaver) { mutableStateOf<Overlay?>(null) }
    var overlay by overlayState
    // These flags are kept as State objects so DropAppActions can open the lock and level sheets
    // and the forfeit prompt by writing them.
    val lockSheetState = remember { mutableStateOf(false) }
    var lockSheet by lockSheetState
    val levelSheetState = remember { mutableStateOf(false) }
    var levelSheet by levelSheetState
    val accountSheetState = remember { mutableStateOf(false) }
    var accountSheet by accountSheetState
    val forfeitState = remember { mutableStateOf(false) }
    var forfeitConfirm by forfeitState
    val engineEndedState = remember { mutableStateOf(false) }
    var engineEndedNotice by engineEndedState
    var selectedRuleId by remember { mutableStateOf<String?>(null) }
    val deepSectionState = remember { mutableStateOf<Pair<Int, List<String>>>(0 to emptyList()) }
    var deepSection by deepSectionState
    var fourth by remember { mutableStateOf<NavSlot?>(null) }
    var pendingBrowser by remember { mutableStateOf<String?>(null) }
    // A file opened with the app waits here for the Profiles page's import prompt.
    val importPrompt = remember { mutableStateOf<Uri?>(null) }
    // What a setup run from the app asked for once it finished (power on, a rule to fire).
    val setupExit = remember { mutableStateOf<SetupExit?>(null) }
    val setupExtra = remember { mutableStateOf<String?>(null) }
    // navTab is reset to 0 whenever a market link arrives.
    var navTab by remember { mutableIntStateOf(0) }
    val host = remember { SnackbarHostState() }

    // Each effect keyed on Unit starts once while DropApp stays in composition, and each suspends
    // for as long as its sync or collection runs.
    LaunchedEffect(Unit) { main.sync(host) }
    // The callback starts the snackbar in scope and does not wait for it, because showSnackbar
    // suspends until the snackbar goes away.
    LaunchedEffect(Unit) { effectsModel.run { message -> scope.launch { host.showSnackbar(message) } } }
    LaunchedEffect(Unit) { profiles.sync(host) }
    LaunchedEffect(Unit) { market.sync(host) }
    // showSnackbar suspends until each message is dismissed, so service messages are shown one
    // after another.
    LaunchedEffect(Unit) { DropService.messages.collect { host.showSnackbar(it) } }
    // A session that is on while its service doesn't run comes back as the app comes and goes.
    LaunchedEffect(Unit) { collectAppVisible() }

    // Holds a rule id that should fire once the engine runs, and is cleared when capture consent
    // fails or is refused.
    val powerFromRuleState = remember { mutableStateOf<String?>(null) }
    var powerFromRule by powerFromRuleState
    // Any result other than RESULT_OK with data counts as a refusal, so a rule waiting on capture
    // is dropped rather than fired later.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            // Capture starts only when the engine is not already running, so a late consent result
            // cannot start it a second time.
            if (!engine.running) main.startCapture(result.resultCode, data)
        } else {
            powerFromRule = null
        }
    }
    var captureChoice by rememberSaveable { mutableStateOf(false) }
    // Until the "capture-choice" hint is dismissed, the explanation sheet comes first, and after
    // that the system consent screen opens straight away.
    val askCapture: () -> Unit = {
        if ("capture-choice" !in hintIds(settings.hintsDismissed)) {
            captureChoice = true
        } else {
            launcher.launch(context.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())
        }
    }

    val visible by ForegroundTracker.appVisible.collectAsState()
    // serverTick is true only while the engine runs without screen capture, e.g. after the user
    // cancelled the capture sheet.
    val serverTick = engine.running && !engine.capturing
    LaunchedEffect(serverTick, visible) {
        // This runs again on each visibility or serverTick change, and askCapture is passed so the
        // view model can ask for consent again when the app comes back.
        main.onForeground(visible, serverTick, askCapture)
    }

    // Tracks the last seen running flag so a stop can be told apart from the first frame.
    val wasRunningState = remember { mutableStateOf(engine.running) }
    // The Setup flag is passed so the helper can tell a stop during setup apart from one the
    // system caused.
    LaunchedEffect(engine.running) {
        // The notice is only for a session the system ended (DropService.lastEnd).
        syncRunningState(engine.running, overlay is Overlay.Setup, wasRunningState, engineEndedState)
        // The overlay is closed so the ended-session notice is not hidden behind it.
        if (engineEndedNotice) overlay = null
    }

    val settingsState = remember { mutableStateOf(settings) }
    // The remembered actions are built only once, so this mirror, refreshed after every successful
    // composition, lets them read the current settings instead of the first snapshot.
    SideEffect { settingsState.value = settings }
    val marketNav = remember { mutableStateOf<MarketNav?>(null) }
    // Every writer of marketNav also increments this counter, so two equal requests still differ
    // in their sequence number.
    val marketNavSeq = remember { mutableIntStateOf(0) }
    val subChrome = remember { mutableStateOf<SubChrome?>(null) }
    val settingsReturn = remember { mutableStateOf<Any?>(null) }
    val actionState = remember { mutableStateOf<Any?>(null) }
    // Built once with no keys, the actions hold the state holders themselves and therefore always
    // see their current values.
    val actions = remember {
        DropAppActions(
            overlayState, screenState, marketNav, marketNavSeq, settingsReturn, deepSectionState,
            settingsState, { askCapture.invoke() }, main, actionState, forfeitState,
            lockSheetState, levelSheetState, context, scope, host, subChrome,
        )
    }

    // The running flag as a state read at each call, for powerOnThenFire (DropAppAutoPowerOn.kt).
    val runningState = remember { derivedStateOf { engineState.value.running } }
    // This local wrapper binds the arguments shared by every caller, so only the rule id varies.
    fun powerOnThenFire(ruleId: String?) = powerOnThenFire(actions, runningState, context, powerFromRuleState, ruleId)

    // A rule waiting on capture fires as soon as the engine is up.
    LaunchedEffect(engine.running) {
        // The pending id is read and cleared before the service is started, so a second emission
        // of the running flag cannot fire the rule twice.
        val pending = powerFromRule
        if (engine.running && pending != null) {
            powerFromRule = null
            context.startService(
                Intent(context, DropService::class.java)
                    .setAction("com.ixlaren.drop.action.FIRE_RULE")
                    .putExtra("rule_id", pending),
            )
        }
    }

    // A setup finished from the app powers on and fires what it asked for, once.
    LaunchedEffect(setupExit.value) {
        // The result is consumed before acting on it, so each setup exit powers on at most once.
        val exit = setupExit.value ?: return@LaunchedEffect
        setupExit.value = null
        // Example: an exit with powerOn false and fireRuleId null does nothing, while powerOn true
        // and no rule powers on without firing anything.
        if (exit.powerOn || exit.fireRuleId != null) powerOnThenFire(exit.fireRuleId)
    }

    // Bring the engine on, then run just this rule.
    LaunchedEffect(firstLaunch) {
        // The helper gets the running flag as a derived state, so it can wait for the engine to
        // come up after it asks for capture.
        runAutoPowerOn(firstLaunch, onConsume, ruleLaunch, actions, runningState, context, powerFromRuleState)
    }

    // Keying on requestKey rather than on link lets the caller send the same link again by bumping
    // the key.
    LaunchedEffect(requestKey) {
        if (link is AppLink.OpenFile) {
            // A file opened with the app: the screen stays, the Profiles overlay opens on the
            // import prompt.
            importPrompt.value = link.uri
            overlay = Overlay.Profiles
        } else if (link != null) {
            // A market link clears the overlay, the tab, any pending browser and the selected rule
            // before the market opens, so no earlier screen state stays on top of it.
            overlay = null
            screen = NavScreen.Market
            navTab = 0
            pendingBrowser = null
            selectedRuleId = null
            market.open(link)
            // A page or effect link opens its market page, as DropAppEffects.kt's applyMarketLink routes it.
            val nav = when (link) {
                is AppLink.MarketPage -> MarketNav(when (link.page) { AppLink.Page.Home -> "home"; AppLink.Page.Shares -> "mine"; AppLink.Page.Share -> "publish" }, "")
                is AppLink.Effect -> MarketNav("effect", link.id)
                else -> null
            }
            // Example: AppLink.MarketPage with Page.Shares becomes MarketNav("mine", ""), and
            // Page.Share becomes "publish".
            if (nav != null) { marketNav.value = nav; marketNavSeq.intValue++ }
        }
    }

    // This is enabled only with no overlay open, because the overlay's own BackHandler closes the
    // overlay first.
    BackHandler(overlay == null && screen != NavScreen.Home) { screen = NavScreen.Home }

    val sessionLocked = engine.session.enabled && engine.session.lock != null
    // The lock takes precedence, so a locked session reads as Locked even while the engine is
    // running.
    val power = when {
        sessionLocked -> PowerState.Locked
        engine.running -> PowerState.On
        else -> PowerState.Off
    }
    // Turning on always goes through the capture choice or consent path and never starts the
    // engine directly.
    val togglePower: () -> Unit = {
        if (engine.running) actions.powerOff() else actions.askCapture()
    }

    // The Box stacks the overlay above the whole Scaffold, top bar and bottom nav included.
    Box(Modifier.fillMaxSize()) {
        // The container is transparent so whatever is drawn behind the Scaffold stays visible.
        Scaffold(
            topBar = {
                DropAppKtLambda37(
                    power, togglePower, actions, subChrome, screenState, onlineState, accountSheetState,
                    unreadState, engineState, viewersState,
                )()
            },
            bottomBar = {
                BottomNav(
                    items = NAV_ITEMS,
                    selected = screen.name,
                    fourth = (fourth ?: FourthSlot).icon,
                    onSelect = { screen = NavScreen.valueOf(it) },
                )
            },
            snackbarHost = { SnackbarHost(host) },
            containerColor = Color.Transparent,
        ) { inner ->
            MainScreens(
                padding = inner,
                screen = screen,
                actions = actions,
                index = index,
                overlayOpen = overlay != null,
                navTab = navTab,
                onNavTab = { navTab = it },
                deepSection = deepSection,
                pendingBrowser = pendingBrowser,
                onBrowserShown = { pendingBrowser = null },
                fourth = fourth,
                online = online,
                onMessage = { message -> scope.launch { host.showSnackbar(message) } },
            )
        }

        // While an overlay is open, its BackHandler is composed after the screen-level one and
        // only closes the overlay.
        overlay?.let { open ->
            BackHandler { overlay = null }
            Surface(Modifier.fillMaxSize().backdrop(), color = Color.Transparent) {
                // This builds the overlay's content from the shared states and invokes it at once;
                // closing goes through the lambda that sets overlay to null.
                DropAppOverlayContent(
                    open, rules, overlayState,
                    hiddenVerbs,
                    effectsModel, power, { overlay = null }, index, setupExit, context, serverProfileState,
                    serverEffectNames, settingsState, actions, effects, importPrompt, setupExtra,
                )()
            }
        }
    }

    // Confirming passes the chosen minutes and mode to the view model, and the sheet only closes
    // through its dismiss callback.
    if (lockSheet) {
        LockSheet(
            engine.session,
            { lockSheet = false },
            { minutes, mode -> main.startLock(minutes, mode) },
        )
    }
    if (levelSheet) {
        // The active profile title is collected only while the level sheet is shown.
        val activeTitle by main.activeProfileTitle.collectAsState()
        // With no server profile, lockLevelSwitch falls back to "no_changes".
        LevelSheet(
            view = levels,
            current = engine.currentLevel,
            onSession = sessionLocked,
            lockLevelSwitch = serverProfile?.lockLevelSwitch ?: "no_changes",
            profileName = activeTitle,
            onSet = { level ->
                main.setLevel(level)
                levelSheet = false
            },
            onManage = {
                levelSheet = false
                actions.navigate(NavScreen.Settings)
            },
            onDismiss = { levelSheet = false },
        )
    }
    // Every menu action closes the sheet first and then acts, so the menu never stays open behind
    // the screen or overlay it opens.
    if (accountSheet) {
        AccountMenu(
            online,
            { accountSheet = false },
            {
                accountSheet = false
                // Account(null) opens the account overlay on its default page.
                overlay = Overlay.Account(null)
            },
            {
                accountSheet = false
                actions.signOut()
            },
            {
                accountSheet = false
                actions.navigate(NavScreen.Friends)
            },
            {
                accountSheet = false
                AppGraph.notifications.open()
            },
            { accountSheet = false },
            {
                accountSheet = false
                actions.navigate(NavScreen.Settings)
            },
            {
                accountSheet = false
                overlay = Overlay.Support
            },
            {
                // My Shares on the Market tab, as DropAppLambda13's case 1 opens it.
                accountSheet = false
                // The counter is bumped along with the request so a repeated "mine" request is
                // still seen as new.
                marketNav.value = MarketNav("mine", "")
                marketNavSeq.intValue++
                actions.navigate(NavScreen.Market)
            },
        )
    }
    // Continue, and never again after it stores the hint, both open the system consent screen.
    // Dismissing skips capture.
    if (captureChoice) {
        CaptureChoiceSheet(
            onContinue = {
                captureChoice = false
                launcher.launch(context.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())
            },
            onNeverAgain = {
                captureChoice = false
                scope.launch {
                    // The hint is saved before consent is launched, so askCapture skips the sheet
                    // next time even if consent is refused.
                    AppGraph.settingsRepository.update { it.markHintSeen("capture-choice") }
                    launcher.launch(context.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())
                }
            },
            onDismiss = {
                captureChoice = false
                // The cancel answers the capture consent for this pause too, so the session it
                // starts without capture doesn't open the sheet again at once.
                main.resumeConsent.asked = true
                main.resumeConsent.open = false
                if (!engine.running) {
                    // Cancelling while the engine is off starts it without capture, and cancelling
                    // while it runs only drops any rule waiting on capture.
                    main.startWithoutCapture()
                } else {
                    powerFromRule = null
                }
            },
        )
    }
    if (forfeitConfirm) {
        // The duration uses integer division, e.g. 3000 ms gives "3s" and 1500 ms gives "1s".
        val shock = if (settings.chasterForfeitShock) {
            " and fires every shocker at ${settings.chasterForfeitShockIntensity}% for ${settings.chasterForfeitShockMs / 1000}s"
        } else {
            ""
        }
        val hours = settings.chasterForfeitHours
        // Examples: 1.0 gives "1 hour", 2.0 gives "2 hours" and 1.5 gives "1.5 hours".
        val hoursText = when {
            hours == 1.0f -> "1 hour"
            hours % 1.0f == 0.0f -> "${hours.toInt()} hours"
            else -> "$hours hours"
        }
        // Confirming forfeits and returns to Home, and both buttons clear the flag.
        CenterSheet(
            title = "Forfeit?",
            body = "Ending now adds $hoursText to your Chaster lock$shock.",
            confirmLabel = "Forfeit",
            onConfirm = {
                forfeitConfirm = false
                main.forfeit()
                actions.navigate(NavScreen.Home)
            },
            onDismiss = { forfeitConfirm = false },
            icon = FrostIcons.lock,
            dismissLabel = "Keep going",
            danger = true,
        )
    }
    // Both hosts are composed on every frame with no visibility flag passed here.
    ControlSheetsHost(actions)
    NotificationsSheetHost()
    // The flag is set by syncRunningState when the engine stops, and either button clears it.
    if (engineEndedNotice) {
        CenterSheet(
            title = "Sub Control turned itself off",
            body = "Android stopped screen capture. Press power to turn Sub Control back on.",
            confirmLabel = "Dismiss",
            onConfirm = { engineEndedNotice = false },
            onDismiss = { engineEndedNotice = false },
            icon = FrostIcons.power,
            danger = false,
        )
    }
}

/**
 * Examples: "blue sky" gives "BS", a null name with the email local part "red-fox" gives "RF",
 * "moon" gives "MO", and a blank name and email give "?".
 */
fun avatarInitials(name: String?, email: String?): String {
    // A blank name falls through to the part of the email before '@', and if that is also blank or
    // missing the function returns "?" at once.
    val cleaned = name?.takeIf { it.isNotBlank() }
        ?: email?.substringBefore('@')?.takeIf { it.isNotBlank() }
        ?: return "?"
    // Pick the first letter of each word so the avatar reads as initials.
    val parts = cleaned.split('_', '.', '-', ' ').filter { it.isNotBlank() }
    // Only the first two words count, so "a b c" gives "AB".
    if (parts.size >= 2) {
        return (parts[0].take(1) + parts[1].take(1)).uppercase()
    }
    // Single-word fallback — first two letters uppercased.
    return cleaned.take(2).uppercase()
}
