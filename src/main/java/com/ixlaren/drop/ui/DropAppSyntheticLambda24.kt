/*
 * Implements a no-argument action that carries four untyped slots and a case selector; invoke
 * switches on classId, casts each slot to the type that case expects, and runs that case's work.
 * The constructors only reorder arguments into slot0–slot3, so a wrong order or classId shows up
 * as a ClassCastException when the action runs, not when it is built. Each case works on objects
 * the caller passes in: Compose state holders, view models, activity result launchers and
 * coroutine scopes. The action keeps no state of its own between calls. Any classId without its
 * own branch falls into the until-time suspend case.
 */
package com.ixlaren.drop.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusOwner
import androidx.core.content.ContextCompat
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.data.ResetInstallation
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.toys.ToyKind
import com.ixlaren.drop.ui.control.toys.SliderHold
import com.ixlaren.drop.ui.control.toys.ToysViewModel
import com.ixlaren.drop.ui.effects.sameKnob
import com.ixlaren.drop.ui.market.DetailSheet
import com.ixlaren.drop.ui.market.MarketSubmission
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.online.TurnstileDelivery
import com.ixlaren.drop.ui.rules.FireGate
import com.ixlaren.drop.ui.rules.LevelSheetTarget
import com.ixlaren.drop.ui.rules.RulesViewModel
import com.ixlaren.drop.ui.rules.setups.SetupFormPageCommit
import com.ixlaren.drop.ui.rules.setups.SetupId
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.settings.hintIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Runs one of several captured actions, selected by classId.
class DropAppSyntheticLambda24(
    private val classId: Int,
    private val slot0: Any?,
    private val slot1: Any?,
    private val slot2: Any?,
    private val slot3: Any?,
) : () -> Unit {

    /**
     * The MutableState argument always lands in slot3, whatever position it has here, and the last
     * Int becomes classId.
     */
    constructor(o: Any?, state: MutableState<*>, o1: Any?, o2: Any?, i: Int) : this(i, o, o1, o2, state)
    /**
     * Same slot layout as the constructor above: the state argument goes to slot3 and the other
     * objects keep their order in slot0–slot2.
     */
    constructor(o: Any?, o1: Any?, state: MutableState<*>, o2: Any?, i: Int) : this(i, o, o1, o2, state)
    /**
     * Plain positional form: the four objects go to slot0–slot3 in order, and the trailing Int is
     * the case selector.
     */
    constructor(o: Any?, o1: Any?, o2: Any?, o3: Any?, i: Int) : this(i, o, o1, o2, o3)
    /**
     * Builds case 16: the launcher goes to slot1 and the context to slot2, which swaps their order
     * relative to these parameters; the State goes to slot3.
     */
    constructor(model: SettingsViewModel, astro: Context, launcher: ManagedActivityResultLauncher<*, *>, requested: State<*>) : this(16, model, launcher, astro, requested)
    /**
     * Builds case 2: the fourth argument becomes slot0, which case 2 sets to true instead of
     * launching, and the third becomes slot3, which case 2 reads as the settings state.
     */
    constructor(launcher: ManagedActivityResultLauncher<*, *>, callback: Context, requested: MutableState<*>, promptRecovery: MutableState<*>) : this(2, promptRecovery, launcher, callback, requested)

    override fun invoke() {
        when (classId) {
            // Starts a screen-capture request, unless an in-app prompt must be shown first.
            2 -> {
                @Suppress("UNCHECKED_CAST") val launcher = slot1 as ManagedActivityResultLauncher<Intent, *>
                val context = slot2 as Context
                @Suppress("UNCHECKED_CAST") val requested = slot0 as MutableState<Boolean>
                // On API 34 and up, if the "capture-choice" hint is not among the dismissed ids,
                // the case only raises the flag and returns, so no system dialog opens yet.
                @Suppress("UNCHECKED_CAST")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    "capture-choice" !in hintIds((slot3 as MutableState<SettingsRepository.Settings>).value.hintsDismissed)) {
                    requested.value = true
                    return
                }
                val projectionManager = context.getSystemService(MediaProjectionManager::class.java)
                // The intent is requested directly from MediaProjectionManager; the non-null
                // assertion throws if the platform returns null.
                launcher.launch(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        projectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForUserChoice())!!
                    } else {
                        projectionManager.createScreenCaptureIntent()!!
                    },
                )
            }
            // Only acts while the recovery prompt is shown, so a second call after it is cleared
            // does nothing.
            1 -> {
                val model = slot0 as MainViewModel
                @Suppress("UNCHECKED_CAST") val promptRecovery = slot3 as MutableState<Boolean>
                @Suppress("UNCHECKED_CAST") val serviceState = slot1 as MutableState<ServiceState>
                @Suppress("UNCHECKED_CAST") val dismissedForRun = slot2 as MutableState<Any?>
                if (promptRecovery.value) {
                    promptRecovery.value = false
                    model.resumeConsent.open = false
                    // The per-run dismissal is reset only when the service is not running; while
                    // it runs, the dismissal is kept.
                    if (!serviceState.value.running) dismissedForRun.value = null
                }
            }
            3 -> {
                val model = slot0 as RulesViewModel
                val current = slot1 as Overlay
                val rule = slot2 as Rule
                @Suppress("UNCHECKED_CAST") val confirmDelete = slot3 as MutableState<Any?>
                // current must be an Overlay.RuleEdit, otherwise this cast throws before anything
                // is deleted and before the confirmation is cleared.
                model.deleteRule((current as Overlay.RuleEdit).levelId, rule.id)
                confirmDelete.value = null
            }
            // Ends a slider drag: the drag value is removed from the map and committed.
            4 -> {
                @Suppress("UNCHECKED_CAST") val dragging = slot0 as SnapshotStateMap<ToyKind, Float>
                val kind = slot1 as ToyKind
                @Suppress("UNCHECKED_CAST") val holds = slot2 as SnapshotStateMap<ToyKind, SliderHold>
                val model = slot3 as ToysViewModel
                // Nothing happens if no drag entry exists for this kind, so a repeated release is
                // a no-op.
                dragging.remove(kind)?.let { final ->
                    val bars = final.toInt()
                    // toInt truncates toward zero, so a released value of 3.7 becomes 3 bars; the
                    // hold records that value with the monotonic elapsedRealtime clock.
                    holds[kind] = SliderHold(
                        bars,
                        SystemClock.elapsedRealtime(),
                    )
                    model.setOwn(kind, bars, true)
                }
            }
            // Saves only the parameters that differ from the seed values.
            5 -> {
                val focusOwner = slot0 as FocusOwner
                @Suppress("UNCHECKED_CAST") val onSave = slot1 as (JsonObject?) -> Unit
                @Suppress("UNCHECKED_CAST") val seed = slot2 as Map<String, JsonElement>
                @Suppress("UNCHECKED_CAST") val draft = slot3 as MutableState<Map<String, JsonElement>>
                // Focus is cleared before the draft is read.
                focusOwner.clearFocus()
                // A draft entry is kept when sameKnob does not judge it equal to the seed value
                // for the same key; a key absent from the seed is compared against null. Keys that
                // exist only in the seed are not reported.
                val diff = draft.value.entries
                    .filterNot { (key, param) -> sameKnob(param, seed[key]) }
                    .associate { (key, param) -> key to param }
                // An empty diff is passed on as null rather than as an empty JsonObject.
                onSave(diff.takeIf { it.isNotEmpty() }?.let(::JsonObject))
            }
            12 -> {
                val openTarget = slot0 as LevelSheetTarget
                val model = slot1 as RulesViewModel
                val context = slot2 as Context
                val navigate = slot3 as DropActions
                // With no level in the target, nothing is deleted and the sheet stays open.
                openTarget.level?.let { level ->
                    model.deleteLevel(
                        level.id,
                        { message: String -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() },
                        { navigate.closeSheet() },
                    )
                }
            }
            // The rule in slot0 is passed last; slot1–slot3 supply the setup id, view model and
            // rule callback, in that order.
            14 -> {
                val rule = slot0 as Rule
                @Suppress("UNCHECKED_CAST")
                SetupFormPageCommit(
                    slot1 as SetupId,
                    slot2 as RulesViewModel,
                    slot3 as (Rule) -> Unit,
                    rule,
                )
            }
            // Runs a rule test only when the gate allows it.
            6 -> {
                val gate = slot0 as FireGate
                @Suppress("UNCHECKED_CAST") val onTest = slot1 as (Rule) -> Unit
                val probe = slot2 as Rule
                @Suppress("UNCHECKED_CAST") val denialHint = slot3 as MutableState<Any?>
                when (gate) {
                    is FireGate.Allowed -> {
                        // Clearing the hint before the test means that a denial hint from an
                        // earlier attempt does not stay on screen.
                        denialHint.value = null
                        onTest(probe)
                    }
                    is FireGate.Denied -> denialHint.value = gate.hint
                }
            }
            // Installs the profile shown in the detail state; the listing in slot1 may be null,
            // and then the title passed on is null.
            7 -> {
                @Suppress("UNCHECKED_CAST") val previewPack = (slot3 as MutableState<MarketViewModel.DetailUi>).value.id
                (slot0 as MarketViewModel).installProfile(
                    previewPack,
                    (slot1 as MarketListing?)?.title,
                    (slot2 as DetailSheet.CreatorSync).update,
                )
            }
            // Submits and, on the success callback, clears the adopting state before the photo uri
            // is passed on.
            8 -> {
                @Suppress("UNCHECKED_CAST") val adopting = slot3 as MutableState<Any?>
                @Suppress("UNCHECKED_CAST") val onAdopted = slot2 as (Any?, Any?) -> Unit
                @Suppress("UNCHECKED_CAST")
                (slot0 as MarketSubmission).submit(
                    slot1 as () -> Unit,
                    { photoUri ->
                        adopting.value = null
                        onAdopted.invoke(photoUri, photoUri)
                    },
                )
            }
            // Copies the current browse query into the editable query before the int state is
            // changed and the stats load begins.
            9 -> {
                val model = slot0 as MarketViewModel
                @Suppress("UNCHECKED_CAST") val browse = slot1 as State<MarketViewModel.BrowseUi>
                val onOpen = slot2 as ParcelableSnapshotMutableIntState
                @Suppress("UNCHECKED_CAST") val query = slot3 as MutableState<String>
                query.value = browse.value.query
                onOpen.intValue = 1
                model.loadEffectStats()
            }
            // Closes the turnstile flow: the delivery is marked finished and both views are
            // hidden.
            10 -> {
                val finished = slot0 as TurnstileDelivery
                @Suppress("UNCHECKED_CAST") val continueVisible = slot3 as MutableState<Boolean>
                @Suppress("UNCHECKED_CAST") val showTurnstile = slot1 as MutableState<Boolean>
                @Suppress("UNCHECKED_CAST") val turnstileRun = slot2 as MutableState<Int>
                finished.finished = true
                continueVisible.value = false
                showTurnstile.value = false
                // The counter gets a new value on each call, for example 2 becomes 3, so anything
                // keyed on it sees a change.
                turnstileRun.value = turnstileRun.value + 1
            }
            // Validates a typed name before adding it.
            11 -> {
                @Suppress("UNCHECKED_CAST") val add = slot0 as (String) -> Unit
                @Suppress("UNCHECKED_CAST") val close = slot1 as () -> Unit
                @Suppress("UNCHECKED_CAST") val invalid = slot2 as MutableState<Boolean>
                @Suppress("UNCHECKED_CAST") val kind = slot3 as MutableState<String>
                // Empty or whitespace-only input only sets the invalid flag; the dialog stays open
                // and add is not called.
                if (kind.value.isBlank()) {
                    invalid.value = true
                } else {
                    // Input such as "  foo " is added as "foo"; close runs only after add returns.
                    add(kind.value.trim())
                    close()
                }
            }
            13 -> {
                @Suppress("UNCHECKED_CAST") val commit = slot0 as (DoStep.ApplyEffect) -> Unit
                val step = slot1 as DoStep.ApplyEffect
                val params = slot2 as JsonObject
                @Suppress("UNCHECKED_CAST") val editing = slot3 as MutableState<Boolean>
                // The step is copied with the new parameters, so the original step object is left
                // as it was.
                commit(step.copy(effectParams = params))
                editing.value = false
            }
            // Accepts the disclosure and then opens the screen-capture request right away.
            0 -> {
                val scope = slot0 as CoroutineScope
                @Suppress("UNCHECKED_CAST") val launcher = slot1 as ManagedActivityResultLauncher<Intent, *>
                val context = slot2 as Context
                @Suppress("UNCHECKED_CAST") val remember = slot3 as MutableState<Boolean>
                remember.value = false
                // The acknowledgement is saved in a coroutine; the launch below does not wait for
                // it to finish.
                scope.launch { DisclosureStore.setAcknowledged(true) }
                val projectionManager = context.getSystemService(MediaProjectionManager::class.java)
                launcher.launch(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        projectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForUserChoice())!!
                    } else {
                        projectionManager.createScreenCaptureIntent()!!
                    },
                )
            }
            15 -> {
                val scope = slot0 as CoroutineScope
                val app = slot1 as ResetInstallation
                val context = slot2 as Context
                @Suppress("UNCHECKED_CAST") val resetting = slot3 as MutableState<Boolean>
                // The flag blocks a second reset while one is running; this case never clears the
                // flag.
                if (!resetting.value) {
                    resetting.value = true
                    scope.launch { app(context) }
                }
            }
            // Toggles the microphone test. A running test is cancelled; otherwise the test starts
            // if RECORD_AUDIO is granted, and if not, the permission is requested through the
            // launcher.
            16 -> {
                val model = slot0 as SettingsViewModel
                val astro = slot2 as Context
                @Suppress("UNCHECKED_CAST") val callback = slot1 as ManagedActivityResultLauncher<String, *>
                @Suppress("UNCHECKED_CAST")
                if ((slot3 as State<Boolean>).value) {
                    model.micJob?.cancel()
                    model.micJob = null
                } else if (ContextCompat.checkSelfPermission(astro, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) model.startMicTest()
                else callback.launch(Manifest.permission.RECORD_AUDIO)
            }
            else -> {
                // A null end time does nothing. Otherwise the suspend is applied, and its
                // completion callback clears the picker state and then runs reset.
                val untilMs = slot0 as Long?
                @Suppress("UNCHECKED_CAST") val applySuspend = slot1 as (LockPolicy.UntilTime, () -> Unit) -> Unit
                @Suppress("UNCHECKED_CAST") val reset = slot2 as () -> Unit
                @Suppress("UNCHECKED_CAST") val picking = slot3 as MutableState<Any?>
                untilMs?.let { finish ->
                    applySuspend(
                        LockPolicy.UntilTime(finish),
                        {
                            picking.value = null
                            reset.invoke()
                        },
                    )
                }
            }
        }
    }
}
