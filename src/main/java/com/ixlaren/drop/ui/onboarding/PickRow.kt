/*
 * Builds the setup flow as a Compose pager of numbered steps, with a bar of progress dots and step
 * actions under it. The list of steps is the shared steps followed by either the control steps or
 * the solo steps, depending on the chosen path. OnboardingFlow holds the state: picks, phrases,
 * sleep word, sign-in email and code, friends, entitlement flags and permission flags. It passes
 * that state to OnboardingPagerContent for the pages and to OnboardingStepContent for the bar, and
 * both report changes back through state objects and callbacks. onboardingFlowGo and
 * onboardingFlowNext turn a step number into a pager index and scroll there; leaving early stores
 * a resume step, while finishing hands the exit on and then marks setup done.
 */
package com.ixlaren.drop.ui.onboarding

import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.NsfwModelSource
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.data.Presets.AddResult
import com.ixlaren.drop.data.Presets.Preset
import com.ixlaren.drop.online.AccountManager
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.online.FriendsRepository.Friend
import com.ixlaren.drop.online.ItchState
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.CenterSheetSlot
import com.ixlaren.drop.ui.components.ChipFlow
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostCheckbox
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.Opt
import com.ixlaren.drop.ui.components.StatusDot
import com.ixlaren.drop.ui.components.StatusTone
import com.ixlaren.drop.ui.components.Tag
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.TurnstileDialog
import com.ixlaren.drop.ui.components.hairlineTop
import com.ixlaren.drop.ui.components.insetRing
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostSize
import com.ixlaren.drop.ui.theme.FrostType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

/**
 * The typed code lives in plain remembered state, so it survives recomposition but not recreation
 * of the activity. onShare gets the code exactly as typed, untrimmed. Both the input and the Add
 * button are disabled while offline.
 */
@Composable
fun AddFriendRow(
    online: Boolean,
    error: String?,
    onShare: (String) -> Unit,
) {
    // Uses remember rather than rememberSaveable, so the code is kept only while this row stays in
    // composition.
    var code by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().hairlineTop().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Add a friend with their code",
            color = DropColors.Tx,
            style = FrostType.body.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FrostInput(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.weight(1f),
                placeholder = "XXXXX-XXXXX-XXXXX",
                enabled = online,
            )
            // Add needs both online and a non-blank code, so "   " keeps it disabled. The field is
            // not cleared after onShare, so the caller decides what happens to the text.
            FrostButton(
                "Add",
                onClick = { onShare(code) },
                enabled = online && code.isNotBlank(),
            )
        }
        // A non-null error is shown under the input; an empty string still adds the 6dp gap and an
        // empty line.
        if (error != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                error,
                color = DropColors.Err,
                style = FrostType.note,
            )
        }
    }
}

/**
 * Draws one indicator per step. The dot at index current is 14dp wide in the accent colour, and
 * the others are 5dp dots. When current is outside 0 until count, no dot is highlighted, and a
 * count of zero or less leaves the row empty.
 */
@Composable
fun Dots(count: Int, current: Int) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (i in 0 until count) {
            // The current step is drawn as a wider pill.
            val on = i == current
            Box(
                Modifier
                    .size(if (on) 14.dp else 5.dp, 5.dp)
                    .clip(CircleShape)
                    .background(if (on) DropColors.Acc else DropColors.Lift2)
            )
        }
    }
}

/**
 * Lists each missing model with its size and source, using nudeNetDownload for every line. The
 * close action and "Not now" both call onNotNow, so dismissing counts as declining. An empty list
 * shows only the description and the two buttons.
 */
@Composable
fun DownloadModelsSheet(
    missing: List<NsfwModel>,
    onNotNow: () -> Unit,
    onDownload: () -> Unit,
) {
    CenterSheetSlot(
        title = "Download models",
        onClose = onNotNow,
        desc = "Sub Control does not include these models. We will download them for you from:",
        primary = {
            FrostButton("Not now", onClick = onNotNow, variant = ButtonVariant.Secondary)
            FrostButton("Download", onClick = onDownload)
        },
    ) {
        // nudeNetDownload throws for a model whose ordinal is past 3, and that exception would
        // come out of composing this sheet.
        missing.forEach { model ->
            val d = nudeNetDownload(model)
            Text(
                "• ${d.label} (${d.sizeMb} MB) from ${d.source}",
                color = DropColors.Tx,
                style = FrostType.small,
            )
        }
    }
}

/**
 * Picks the source text by the enum's declaration position, not by the model's own fields.
 * Reordering or inserting NsfwModel entries therefore changes which source each model is shown
 * with. Label and size still come from the model, so for ordinal 1 the line pairs that model's own
 * label and MB with the second source.
 */
fun nudeNetDownload(model: NsfwModel): ModelDownload {
    val source = when (model.ordinal) {
        0 -> "github.com/notAI-tech/NudeNet"
        1 -> "huggingface.co/erax-ai/EraX-Anti-NSFW-V1.1"
        2 -> "huggingface.co/model-author-two/Yolo11_NSFW_Small"
        3 -> "huggingface.co/model-author-one/hotscreen-detection-models"
        else -> throw NoWhenBranchMatchedException()
    }
    return ModelDownload(model.label, model.sizeMb, source)
}

/**
 * A model is missing only when it is fetched by download and is not Ready yet. A model with any
 * other source is never missing, while a Download model that is Downloading, Failed or Missing
 * counts as missing.
 */
fun nsfwModelMissing(model: NsfwModel, state: ModelState): Boolean =
    model.source is NsfwModelSource.Download && state !is ModelState.Ready

/**
 * The highlighted tile follows the path parameter, not the last tap. A tile therefore shows as
 * selected only after the caller updates path in response to onPick.
 */
@Composable
fun ForkPage(
    kicker: String,
    path: SetupPath,
    onPick: (SetupPath) -> Unit,
) {
    SetupPage(kicker, "What do you want?") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tile is selected only when the path equals its option.
            PathTile("Someone controls me",
                "A partner, a friend or a Discord server fires effects on your screen. Pause or end it any time.",
                FrostIcons.gamepad, path == SetupPath.Control) { onPick(SetupPath.Control) }
            PathTile("Just me",
                "Censor porn, spirals, flashed words, affirmations. On a timer or on what it detects.",
                FrostIcons.spin, path == SetupPath.Solo) { onPick(SetupPath.Solo) }
        }
    }
}

/**
 * Shows, in this order: your own code, the add row, one toggle row per friend, then the
 * integration filter. Each toggle reports the friend's userId and the new value through onAllow.
 * Friend rows always read "can control me", whatever the toggle is set to.
 */
@Composable
fun FriendPage(
    kicker: String,
    myCode: String,
    friends: List<Friend>,
    online: Boolean,
    shareError: String?,
    onAdd: (String) -> Unit,
    onAllow: (String, Boolean) -> Unit,
) {
    SetupPage(kicker, "Add a friend") {
        MyCodeRow(myCode)
        AddFriendRow(online, shareError, onAdd)
        for (friend in friends) {
            FrostRow(
                friend.name,
                subtitle = "can control me",
                icon = FrostIcons.user,
                trailing = { FrostToggle(friend.allowTrigger, { onAllow(friend.userId, it) }) },
            )
        }
        // The integration filter, once the stored settings are read (its input starts from them).
        val integrations: IntegrationsViewModel = viewModel()
        // produceState starts at null and reads the settings once, when this enters composition.
        // Later changes to the stored settings are not picked up here, and the row stays hidden
        // until that first read ends.
        val stored by produceState<SettingsRepository.Settings?>(null) { value = AppGraph.settingsRepository.current() }
        stored?.let { FrostRow("Integration filter", trailing = integrationInputContent(it, integrations, online)) }
    }
}

/**
 * Shows a granted status dot when granted is true, otherwise a small Allow button. The display
 * flips only when the caller passes a new granted value, for example after re-checking the
 * permission.
 */
@Composable
fun GrantControl(granted: Boolean, action: () -> Unit) {
    if (granted) {
        StatusDot("GRANTED", Modifier, StatusTone.Ok, true)
    } else {
        FrostButton(
            "Allow",
            onClick = action,
            variant = ButtonVariant.Secondary,
            size = ButtonSize.Small,
        )
    }
}

/**
 * Emits the muted text and an 8dp gap straight into the caller's layout, with no container of its
 * own.
 */
@Composable
fun Lead(text: String) {
    Text(text, color = DropColors.Mut, style = FrostType.body)
    Spacer(Modifier.height(8.dp))
}

/**
 * revealed persists while the row is composed. copied is keyed on myCode, so a new code puts the
 * label back to "Copy". An empty code shows the mask even when revealed.
 */
@Composable
fun MyCodeRow(myCode: String) {
    val clip = LocalClipboardManager.current
    var revealed by remember { mutableStateOf(false) }
    // Keying on myCode makes "Copied" refer only to the code that was actually copied.
    var copied by remember(myCode) { mutableStateOf(false) }
    // The code stays masked until the user reveals it.
    FrostRow(
        "Your code",
        value = if (revealed && myCode.isNotEmpty()) myCode else "•••••-•••••-•••••",
        icon = FrostIcons.key,
        trailing = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FrostButton(
                    if (revealed) "Hide" else "Show",
                    onClick = { revealed = !revealed },
                    variant = ButtonVariant.Secondary,
                    size = ButtonSize.Small,
                )
                // Copy works while the code is hidden and copies the raw myCode, even an empty
                // one. "Copied" stays until myCode changes.
                FrostButton(
                    if (copied) "Copied" else "Copy",
                    onClick = {
                        clip.setText(AnnotatedString(myCode))
                        copied = true
                    },
                    variant = ButtonVariant.Secondary,
                    size = ButtonSize.Small,
                )
            }
        },
    )
}

/**
 * A new resumeKey re-reads the permission flags and re-runs the unlock check. startStep is read
 * only for the first composition.
 */
@Composable
fun OnboardingFlow(resumeKey: Int, startStep: Int = 1, onFinish: (SetupExit) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val settingsRepository = AppGraph.settingsRepository
    // Finishing marks setup done; leaving before the end keeps the step for the "Setup unfinished"
    // banner's Resume. The exit is handed on first: marking setup done drops the flow and this
    // scope, which would cancel a hand-over still waiting on the write.
    val finish: (SetupExit) -> Unit = { exit ->
        scope.launch {
            onFinish(exit)
            settingsRepository.update(FinishSetupFunction)
        }
    }
    // The resume step is written before onFinish is called, so it is stored by the time the caller
    // moves away; a null step is stored as 1.
    val leave: (Int?) -> Unit = { step ->
        scope.launch {
            settingsRepository.update(withSetupResume(step ?: 1))
            onFinish(SetupExit(false, null))
        }
    }

    // Steps that are no longer part of the flow are mapped onto current ones.
    val initialStep = remember {
        if (startStep in LIVE_STEPS) {
            startStep
        } else if (startStep == 3) {
            21
        } else if (startStep == 4 || startStep == 5) {
            22
        } else {
            1
        }
    }

    // Saveable, so the chosen path survives recreation. It starts as Solo only when the initial
    // step belongs to SOLO_STEPS, and as Control otherwise.
    val choice = rememberSaveable {
        mutableStateOf(if (initialStep in SOLO_STEPS) SetupPath.Solo else SetupPath.Control)
    }
    val path = choice.value
    // Rebuilt on every composition from the current path. Switching path replaces the tail of the
    // list and changes the page count under the same pager.
    val steps = ArrayList(SHARED_STEPS + if (path == SetupPath.Control) CONTROL_STEPS else SOLO_STEPS)
    // An initial step that is not in the list falls back to the first page.
    val startAt = steps.indexOf(initialStep).let { if (it < 0) 0 else it }
    // The initial page is used only when the pager state is first created, while the page-count
    // lambda always reads the latest steps.
    val pager = rememberPagerState(startAt) { steps.size }

    // The clamp covers a pager still sitting past the end of a shorter list after a path switch.
    // For example, page 7 with five steps reads the step at index 4.
    val currentStep = steps[pager.currentPage.coerceIn(0, steps.lastIndex)]

    // Both flags are cached as state and refreshed in only two places: when resumeKey changes, and
    // (for notifications) after the permission request returns.
    val notificationsOk = remember {
        mutableStateOf(NotificationManagerCompat.from(ctx).areNotificationsEnabled())
    }
    // Overlay access has no launcher here, so its flag changes only through the resumeKey effect
    // below.
    val overlayOk = remember { mutableStateOf(Settings.canDrawOverlays(ctx)) }
    LaunchedEffect(resumeKey) {
        notificationsOk.value = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        overlayOk.value = Settings.canDrawOverlays(ctx)
    }
    // The granted result is ignored; the flag re-reads whether notifications are enabled, so it
    // reflects the actual setting.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notificationsOk.value = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    val store = AppGraph.nsfwModelStore
    val model = store.model
    val modelState = store.state.collectAsState()

    // toList() gives the state its own list, so later changes never alias the presets' defaults.
    val sel = rememberSaveable { mutableStateOf(Presets.defaultChosen.toList()) }
    val pixelate = sel.value.contains("nsfw-pixelate")
    // getValue throws if the presets have no entry under this key.
    val affirmPhrases = rememberSaveable { mutableStateOf(Presets.defaultPhrases.getValue("unlock-affirm")) }
    val otherPhrases = rememberSaveable { mutableStateOf(Presets.defaultPhrases.getValue("flash-affirm")) }
    val sleepWord = rememberSaveable { mutableStateOf("sleep") }
    // A non-null preset opens PhrasesSheet for it. Because this is plain remember, an open sheet
    // closes when the activity is recreated.
    val phraseSheet = remember { mutableStateOf<Preset?>(null) }
    val performanceSheet = remember { mutableStateOf(false) }
    // Saveable, so the stored picks are loaded only once per flow. Without it, recreation would
    // reload the picks over the choices the user had already changed and had restored.
    val loaded = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!loaded.value) {
            loaded.value = true
            loadPicks(sel, affirmPhrases, otherPhrases, sleepWord)
        }
    }

    // What a controller can fire: the manual effects of the current profile, named as the rules rows
    // name them (the first commit's SettingsAboutPageKtAboutPageOrtLambda, kind 1).
    val triggers = produceState(emptyList<String>()) { value = AppGraph.profileRepository.current().manualEffects.map { it.name ?: it.id } }
    // Uses a default OnlineState until the store emits, so signedIn and premium start from that
    // default.
    val online = AppGraph.onlineStore.state.collectAsState(OnlineStore.OnlineState())

    val accountManager = AppGraph.accountManager
    val accountUi = accountManager.ui.collectAsState()
    val turnstileToken = rememberSaveable { mutableStateOf<String?>(null) }
    val email = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val showTurnstile = remember { mutableStateOf(false) }
    // Runs on each change of otpSent and clears the typed code whenever otpSent is anything but
    // true, including null.
    LaunchedEffect(accountUi.value.otpSent) {
        if (accountUi.value.otpSent != true) code.value = ""
    }
    val codeSent = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(accountUi.value.otpSent) { OtpSentCheck(accountUi, codeSent)(this) }

    val friendsRepository = AppGraph.friendsRepository
    val friends = friendsRepository.friends.collectAsState()
    val myCode = friendsRepository.myCode.collectAsState()
    val addingFriend = remember { mutableStateOf(false) }
    val friendError = remember { mutableStateOf<String?>(null) }
    // Clears any add-friend error on each step change and on each sign-in change, so an old error
    // does not follow the user.
    LaunchedEffect(currentStep, online.value.signedIn) {
        friendError.value = null
    }

    val entitlements = AppGraph.accountManager.entitlements.state.collectAsState()
    val subscribing = rememberSaveable { mutableStateOf(false) }
    val bought = rememberSaveable { mutableStateOf(false) }
    val linking = rememberSaveable { mutableStateOf(false) }
    val checkingAccess = remember { mutableStateOf(false) }
    val nothingFound = remember { mutableStateOf(false) }
    val unlockMessage = remember { mutableStateOf("") }
    val accessChecked = remember { mutableStateOf(false) }
    // Signing out clears the check, so the next sign-in needs a new access check.
    LaunchedEffect(online.value.signedIn) {
        if (!online.value.signedIn) accessChecked.value = false
    }
    // Loaded entitlements win over the online flag. For example, entitlements with premium false
    // give false even when the online state says premium.
    val premium = entitlements.value?.premium ?: online.value.premium
    // Signed in, but access is neither known from entitlements nor premium yet.
    val needsUnlock = online.value.signedIn && entitlements.value == null && !premium && !accessChecked.value
    // Runs on the first composition and again on each resumeKey change.
    LaunchedEffect(resumeKey) {
        if (premium) accessChecked.value = true
        // Back from the itch page: on step 11 the access is checked again.
        UnlockOnStep11(currentStep, premium, online)(this)
    }
    // Once entitlements arrive, the pending purchase and link flags are dropped.
    LaunchedEffect(entitlements.value) {
        if (entitlements.value != null) {
            bought.value = false
            linking.value = false
        }
    }

    // Lets the long-running collectors below read the newest step without restarting them.
    val cur = rememberUpdatedState(currentStep)
    // Moves the pager to the page of the current step. The index check skips a scroll when the
    // pager is already there.
    // Access turning on while on step 11 moves on by itself.
    LaunchedEffect(Unit) {
        // Started once, so the collector gets the steps, pager and scope from the first
        // composition.
        snapshotFlow { entitlements.value?.premium ?: online.value.premium }.collect(OnboardingFlowNextCollector(cur, steps, pager, scope))
    }
    LaunchedEffect(Unit) {
        snapshotFlow { cur.value }.collect { step ->
            val index = steps.indexOf(step)
            // The scroll is launched in the composition scope, so the collector can go on while
            // the pager moves.
            if (index >= 0 && index != pager.currentPage) scope.launch { pager.scrollToPage(index) }
        }
    }

    // Starts from the pager's settled page and is passed on for each newly settled page.
    val settled = remember { mutableStateOf(pager.settledPage) }
    LaunchedEffect(pager.settledPage) {
        checkPagerSelection(steps, pager, settled, sel, affirmPhrases, otherPhrases, sleepWord)
    }

    // Rebuilt on every composition, so it sees the current step and steps list.
    val back = OnboardingNextStep(steps, currentStep, scope, codeSent, code, pager, leave)
    // BackHandler is enabled on every step, so system back always goes through back() rather than
    // closing the screen directly.
    BackHandler { back() }

    Column(
        Modifier
            .fillMaxSize()
            .background(DropColors.App)
            .systemBarsPadding()
            .imePadding()
    ) {
        // Swiping is off on step 13, so that step can only be left through the bar's actions.
        HorizontalPager(
            state = pager,
            modifier = Modifier.weight(1f),
            userScrollEnabled = currentStep != 13,
        ) { page ->
            OnboardingPagerContent(
                steps, choice, ctx, notificationLauncher, !online.value.signedIn, linking.value, scope,
                nothingFound, linking, unlockMessage, email, code, codeSent, friendsRepository, sleepWord, model,
                sel, pixelate, overlayOk, notificationsOk, online, entitlements, checkingAccess,
                accountUi, myCode, friends, addingFriend, friendError, triggers, modelState, phraseSheet,
                performanceSheet,
            )(this, page)
        }
        // The dots follow pager.currentPage, so they move as soon as the page changes, not when it
        // settles.
        SetupBar(steps.size, pager.currentPage) {
            OnboardingStepContent(
                currentStep, scope, finish, steps, pager, online, needsUnlock, premium, email, code, codeSent,
                accountUi, turnstileToken, choice, pixelate, model, modelState,
            ).Content()
        }
    }

    // A token closes the dialog and is stored; a dismissal closes it and leaves the stored token
    // unchanged.
    if (showTurnstile.value) {
        TurnstileDialog(
            DropApi.DEFAULT_BASE_URL + "/api/v1/turnstile/challenge",
            { token ->
                showTurnstile.value = false
                turnstileToken.value = token
            },
            { showTurnstile.value = false },
        )
    }
    if (performanceSheet.value) {
        PerformanceSheet(onDismiss = { performanceSheet.value = false })
    }
    // Only "unlock-affirm" edits affirmPhrases; every other preset id reads and writes
    // otherPhrases.
    phraseSheet.value?.let { preset ->
        PhrasesSheet(
            preset.title,
            if (preset.id == "unlock-affirm") affirmPhrases.value else otherPhrases.value,
            onDone = { list ->
                if (preset.id == "unlock-affirm") affirmPhrases.value = list else otherPhrases.value = list
            },
            onDismiss = { phraseSheet.value = null },
        )
    }
}

/**
 * Turns a step number into its pager index. For example, with steps [1, 2, 21], s = 21 scrolls to
 * page 2, while a step not in the list does nothing. The scroll is launched, so this returns
 * before the pager moves.
 */
internal fun onboardingFlowGo(steps: List<Int>, scope: CoroutineScope, pager: PagerState, s: Int) {
    steps.indexOf(s).takeIf { it >= 0 }?.let { i ->
        scope.launch { pager.scrollToPage(i) }
    }
}

/**
 * On the last page getOrNull returns null and nothing happens. Otherwise it passes the next step's
 * number on, which onboardingFlowGo maps back to an index.
 */
internal fun onboardingFlowNext(steps: List<Int>, pager: PagerState, scope: CoroutineScope) {
    steps.getOrNull(pager.currentPage + 1)?.let { onboardingFlowGo(steps, scope, pager, it) }
}

/**
 * The whole tile calls action when tapped, and selected drives both the highlight and the trailing
 * block.
 */
@Composable
fun PathTile(
    title: String,
    body: String,
    icon: ImageVector,
    selected: Boolean,
    action: () -> Unit,
) {
    Opt(
        title = title,
        onClick = action,
        desc = body,
        iconVector = icon,
        selected = selected,
        trailing = { ForkPageBlock(0, selected) },
    )
}

/**
 * The body is empty; both the close action and OK call onDismiss.
 */
@Composable
fun PerformanceSheet(onDismiss: () -> Unit) {
    CenterSheetSlot(
        title = "Performance impact",
        onClose = onDismiss,
        desc = "This effect or rule uses more battery and can slow older phones.",
        primary = { FrostButton("OK", onClick = onDismiss) },
    ) { }
}

@Composable
fun PermissionStatus() {
    StatusDot("NOT GRANTED", Modifier, StatusTone.Err, true)
}

/**
 * The empty extra slot adds nothing above the rows.
 */
@Composable
fun PermissionsPage(
    kicker: String,
    overlay: Boolean,
    canPost: Boolean,
    onAllowOverlay: () -> Unit,
    onAllowNotifications: () -> Unit,
) {
    SetupPage(kicker, "Android quirks", extra = { }) {
        Spacer(Modifier.height(6.dp))
        // Each flag and callback pair goes to the row that shows and acts on it.
        FrostRows(inset = true) { SetupPagesLambda4(overlay, onAllowOverlay, canPost, onAllowNotifications) }
    }
}

/**
 * Edits happen on a copy keyed on phrases. Done calls onDone and then onDismiss; any other
 * dismissal drops the edits. A new phrases list from the caller resets the copy.
 */
@Composable
fun PhrasesSheet(
    title: String,
    phrases: List<String>,
    onDone: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val local = remember(phrases) { mutableStateOf(phrases) }
    // Neither the draft nor the error is keyed, so both outlive a reset of the list.
    val draft = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }

    FrostSheet(onDismiss, title = "$title: phrases") {
        FrostRows {
            local.value.forEachIndexed { i, phrase ->
                FrostRow(
                    phrase,
                    first = i == 0,
                    trailing = {
                        FrostIconButton(FrostIcons.x, "Remove", PhrasesSheetAction(phrase, local, draft, err))
                    },
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FrostInput(draft.value, { draft.value = it }, Modifier.weight(1f), placeholder = "Add a phrase")
            // Builds an AddResult from the trimmed draft and hands it to PhrasesSheetEdit, which
            // applies it.
            FrostButton("Add", {
                val current = local.value
                // The trimmed phrase is cut to 64 characters for both the duplicate check and the
                // stored value. A 70-character entry is stored as its first 64, and it is refused
                // if a stored phrase matches those 64 ignoring case.
                val phrase = draft.value.trim()
                // The checks run in order: blank, then the limit of 20, then a case-insensitive
                // duplicate.
                val result: Presets.AddResult = when {
                    // Whitespace-only input trims to empty and is refused here.
                    phrase.isEmpty() -> Presets.AddResult.Refused("keep at least one phrase")
                    // With 20 phrases already listed, a 21st is refused; 19 still allows one more.
                    current.size >= 20 -> Presets.AddResult.Refused("20 phrases is the limit")
                    current.any { it.equals(phrase.take(64), ignoreCase = true) } ->
                        Presets.AddResult.Refused("that phrase is already in the list")
                    else -> Presets.AddResult.Added(current + phrase.take(64))
                }
                // Passing true empties the input after a successful add.
                PhrasesSheetEdit(local, draft, err, result, true)
            }, variant = ButtonVariant.Secondary)
        }
        err.value?.let { Text(it, color = DropColors.Err, style = FrostType.note) }
        Spacer(Modifier.height(10.dp))
        // The list is handed over before the sheet is dismissed.
        FrostButton("Done", { onDone(local.value); onDismiss() }, fill = true)
    }
}

// Applies the outcome of adding or editing a phrase to the sheet state.
fun PhrasesSheetEdit(
    local: MutableState<List<String>>,
    draft: MutableState<String>,
    err: MutableState<String?>,
    result: Presets.AddResult,
    clearDraft: Boolean,
) {
    // On Added the list is replaced, the draft is cleared only when clearDraft is true, and any
    // old error is removed. On Refused only the error is set, so the list and draft stay and the
    // user can fix the text.
    when (result) {
        is AddResult.Added -> {
            local.value = result.phrases
            if (clearDraft) draft.value = ""
            err.value = null
        }
        is AddResult.Refused -> err.value = result.why
    }
}

@Composable
fun PickDescription(text: String) {
    Text(text, color = DropColors.Mut, style = FrostType.small)
}

/**
 * Adds one row per preset in Presets.all, in that order. A row is checked when its id is in sel,
 * and toggling reports the id with the new value. The "ocr-redact" row shows the sleep word input
 * instead of a description. Presets that need the NSFW model also show its status, and presets
 * with phrases get an edit button.
 */
@Composable
fun PickPage(
    kicker: String,
    sel: Set<String>,
    sleepWord: String,
    onSleepWord: (String) -> Unit,
    model: NsfwModel,
    modelState: ModelState,
    onToggle: (String, Boolean) -> Unit,
    onCustomise: (Preset) -> Unit,
    onPerformance: () -> Unit,
) {
    SetupPage(kicker, "What should Sub Control do?", extra = { }) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (preset in Presets.all) {
                PickRow(
                    preset.title,
                    preset.id in sel,
                    { onToggle(preset.id, it) },
                    label = {
                        if (preset.id == "ocr-redact") {
                            SleepWordPick(sleepWord, onSleepWord)
                        } else {
                            PickDescription(preset.description)
                        }
                        if (preset.needs == Presets.Needs.Nsfw) ModelStatus(model, modelState, onPerformance)
                    },
                    button = if (preset.phrases) {
                        { FrostButton("Edit phrases", { onCustomise(preset) }, variant = ButtonVariant.Secondary, size = ButtonSize.Small) }
                    } else {
                        null
                    },
                )
            }
        }
    }
}

/** The Hypno Sleep pick: the word on screen that the SLEEP flash waits for. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SleepWordPick(text: String, onPick: (String) -> Unit) {
    // FlowRow lets the input wrap onto its own line on narrow widths. Each keystroke goes straight
    // to onPick, untrimmed.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), itemVerticalAlignment = Alignment.CenterVertically) {
        PickDescription("SLEEP flashes when you see")
        FrostInput(
            text,
            onPick,
            Modifier.width(110.dp),
            "SLEEP",
            height = FrostSize.inputSmall,
            textStyle = FrostSans.styles.small,
        )
        PickDescription("on screen")
    }
}

/** The NSFW model's state next to a pick that needs it, and its performance note. */
@Composable
fun ModelStatus(model: NsfwModel, state: ModelState, onImpactClick: () -> Unit) {
    // Missing shows the model's size in MB. The text is accent-coloured when Ready, error-coloured
    // when Failed and muted otherwise. Tapping the tag calls onImpactClick.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    val ready = state is ModelState.Ready
                    // Used as an expression, this when must cover every ModelState, so a new state
                    // needs a branch here.
                    val status = when (state) {
                        is ModelState.Ready -> "READY"
                        is ModelState.Failed -> "FAILED"
                        is ModelState.Downloading -> "downloading"
                        ModelState.Missing -> "${model.sizeMb} MB"
                    }
                    Text(status, color =
                        if (ready) DropColors.AccHi
                        else if (state is ModelState.Failed) DropColors.Err else DropColors.Mut,
                        style = FrostType.value)
                    Tag("Performance impact", Modifier.clickable(role = Role.Button, onClick = onImpactClick), Tone.Warn)
    }
}

/**
 * The whole row is the toggle, with a checkbox role. The inner checkbox gets no callback, so taps
 * reach the row's toggleable. The accent ring is drawn only while on.
 */
@Composable
fun PickRow(
    title: String,
    on: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: @Composable () -> Unit,
    button: (@Composable () -> Unit)?,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(FrostRadius.Rm)
            .background(DropColors.Lift)
            .insetRing(if (on) DropColors.Acc else Color.Transparent, FrostRadius.Rm, 1.dp)
            .toggleable(value = on, enabled = true, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FrostCheckbox(on, null)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title,
                color = DropColors.Tx,
                style = FrostType.body.copy(fontWeight = FontWeight.SemiBold),
            )
            label()
            // The button row is laid out only when a button is given, so rows without one stay
            // compact.
            if (button != null) {
                Row(
                    Modifier.padding(top = 4.dp, bottom = 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { button() }
            }
        }
    }
}

/**
 * Being a RowScope extension lets weight(1f) split the row's width among such buttons.
 */
@Composable
fun RowScope.Primary(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    FrostButton(
        text,
        onClick = onClick,
        Modifier.weight(1f),
        variant = ButtonVariant.Primary,
        size = ButtonSize.Big,
        enabled = enabled,
    )
}

/**
 * The trigger chips appear only when at least one trigger exists.
 */
@Composable
fun ReadyControlPage(kicker: String, friends: List<Friend>, triggers: List<String>) {
    SetupPage(kicker, "You're ready to be controlled.") {
        FrostRows { ReadyListLambda(friends, 0) }
        if (triggers.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            ChipFlow { ReadyListLambda(triggers, 4) }
        }
    }
}

@Composable
fun ReadySoloPage(
    kicker: String,
    sel: Set<String>,
    sleepWord: String,
    onRetry: () -> Unit,
    modelState: ModelState,
    notificationsAllowed: Boolean,
    overlayAllowed: Boolean,
    modelQueued: Boolean,
) {
    SetupPage(kicker, "You're ready to be controlled.") {
        ReadyPagesContentLambda(notificationsAllowed, overlayAllowed, sel, modelState, sleepWord, modelQueued, onRetry)
    }
}

/**
 * Unlike Primary, this takes no weight, so it is sized to its own content.
 */
@Composable
fun Secondary(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    FrostButton(
        text,
        onClick = onClick,
        variant = ButtonVariant.Secondary,
        size = ButtonSize.Big,
        enabled = enabled,
    )
}

/**
 * Lays out the dots for the given step count and page, a gap, then the caller's actions.
 */
@Composable
fun SetupBar(
    steps: Int,
    page: Int,
    next: @Composable () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Dots(steps, page)
        Spacer(Modifier.height(6.dp))
        next()
    }
}

/**
 * The whole page scrolls vertically. The kicker is upper-cased with Locale.US so the result does
 * not depend on the device's language, and extra, when present, is placed between the title and
 * the content.
 */
@Composable
fun SetupPage(
    kicker: String,
    title: String,
    extra: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            kicker.uppercase(Locale.US),
            color = DropColors.Mut,
            style = FrostType.kicker,
        )
        Spacer(Modifier.height(10.dp))
        Text(title, color = DropColors.Tx, style = FrostType.display)
        Spacer(Modifier.height(12.dp))
        extra?.invoke()
        content()
    }
}

/**
 * When a hint is given it is shown as plain text in the extra slot.
 */
@Composable
fun SignInPage(
    kicker: String,
    hint: String?,
    email: String,
    onEmail: (String) -> Unit,
    code: String,
    onCode: (String) -> Unit,
    ui: AccountManager.Ui,
    codeSent: Boolean,
    onChange: () -> Unit,
) {
    val ctx = LocalContext.current
    SetupPage(
        kicker, "Sign in",
        extra = if (hint != null) ({ Text(hint) }) else null,
    ) {
        SignInPageLambda1(codeSent, code, onCode, ui, email, onEmail, ctx, onChange)
    }
}

/**
 * Shows only the word itself, in a FlowRow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SleepWordLine(word: String, onRemove: (String) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Text(word, color = DropColors.Tx, style = FrostType.body)
    }
}

/**
 * The states are checked in order: sign-in needed, then link sent, then the purchase options. The
 * link button is shown unless the state reports linked as true, which includes a null state. While
 * checking, both the check and the link buttons are disabled.
 */
@Composable
fun UnlockPage(
    needsSignIn: Boolean,
    kicker: String,
    email: String,
    linkSent: Boolean,
    state: ItchState?,
    nothingFound: Boolean,
    message: String?,
    checking: Boolean,
    onSubscribe: () -> Unit,
    onBuy: () -> Unit,
    onBoughtIt: () -> Unit,
    onLink: () -> Unit,
) {
    if (needsSignIn) {
        SetupPage(kicker, "Sign in") {
            Lead("Sign in first, then unlock Sub Control Mobile.")
        }
        return
    }
    if (linkSent) {
        SetupPage(kicker, "Sign in") {
            Lead("Finish linking on itch.io, then come back.")
            Text(email)
        }
        return
    }
    SetupPage(
        kicker,
        "Subscribe or buy on itch to use Sub Control Mobile",
    ) {
        Lead("Signed in as $email.")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FrostButton("Subscribe", onSubscribe, fill = true)
            FrostButton("Buy on itch", onBuy, variant = ButtonVariant.Secondary, fill = true)
            FrostButton("I already bought it", onBoughtIt, variant = ButtonVariant.Secondary, fill = true, enabled = !checking)
            if (state?.linked != true) {
                FrostButton("Link my itch account", onLink, variant = ButtonVariant.Ghost, fill = true, enabled = !checking)
            }
        }
        Spacer(Modifier.height(8.dp))
        if (checking) StatusDot("checking", tone = StatusTone.Warn)
        if (nothingFound) Note("No purchase found for $email.")
        if (!message.isNullOrEmpty()) Text(message, color = DropColors.Err, style = FrostType.note)
    }
}

/**
 * Returns the error text from addFriend, or null on success. Friend ids are recorded before the
 * add so the new entry can be told apart. addFriend runs in the repository's own scope and the
 * result is passed back through a deferred.
 */
suspend fun addFriendAndAllow(friends: FriendsRepository, code: String): String? {
    val before = friends.friends.value.map { it.userId }.toSet()
    val result = CompletableDeferred<String?>()
    // Launched in friends.scope, so the call runs under that scope's lifetime, not the caller's.
    friends.scope.launch {
        result.complete(friends.addFriend(code))
    }
    val error = result.await()
    // On failure nothing is allowed and the message goes back to the caller.
    if (error != null) return error

    // Waits for the new friend to appear, then lets them trigger.
    val friend = withTimeoutOrNull(5_000) {
        friends.friends.first { list -> list.any { it.userId !in before } }
    }?.firstOrNull { it.userId !in before }
    if (friend != null) friends.setAllowTrigger(friend.userId, true)
    // A timeout still returns null, because the add itself succeeded.
    return null
}
