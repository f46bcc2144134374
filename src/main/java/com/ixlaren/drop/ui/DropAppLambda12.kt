/*
 * Packs many small callbacks into one Function1. Each instance holds two captured values, first
 * and second, plus a classId, and invoke runs the branch that classId selects. That branch casts
 * both captures and its one argument to the types it expects. A classId paired with captures of
 * the wrong types fails only at runtime, with a ClassCastException. The branches launch view-model
 * work, fill JSON arrays for remote status, set Compose drawing, layer, placement and semantics
 * properties, and register lifecycle observers inside DisposableEffect scopes whose onDispose
 * removes them again.
 */
package com.ixlaren.drop.ui

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.engine.EngineRuntime
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.core.model.MarketLayout
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.effects.ImageBitmapCache
import com.ixlaren.drop.effects.view
import com.ixlaren.drop.ffi.toSession
import com.ixlaren.drop.ffi.toWireJson
import com.ixlaren.drop.integrations.ShockOutcome
import com.ixlaren.drop.integrations.ShockOutcome.Fired
import com.ixlaren.drop.integrations.ShockOutcome.Gap
import com.ixlaren.drop.integrations.ShockOutcome.Unavailable
import com.ixlaren.drop.online.ConsoleMember
import com.ixlaren.drop.online.RemoteResponder
import com.ixlaren.drop.online.control.ControlCatalog
import com.ixlaren.drop.online.control.DiscordCommand
import com.ixlaren.drop.online.control.DiscordPatch
import com.ixlaren.drop.overlay.CensorWindows
import com.ixlaren.drop.overlay.EffectCompositorState
import com.ixlaren.drop.overlay.EffectInstance
import com.ixlaren.drop.overlay.EffectInstance.Phase
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.toys.KindState
import com.ixlaren.drop.toys.ToyCaps
import com.ixlaren.drop.toys.ToyKind
import com.ixlaren.drop.ui.account.AccountTab
import com.ixlaren.drop.ui.account.AccountViewModel
import com.ixlaren.drop.ui.control.DiscordViewModel
import com.ixlaren.drop.ui.control.toys.ToysViewModel
import com.ixlaren.drop.ui.effects.EffectsViewModel
import com.ixlaren.drop.ui.effects.Knob
import com.ixlaren.drop.ui.home.HomeViewModel
import uniffi.drop_ffi.FfiAnswerOutcome
import uniffi.drop_ffi.sessionEnable
import uniffi.drop_ffi.sessionNoteLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.roundToInt

/** Shared callback bodies used by the app's screens; [classId] selects which one runs. */
class DropAppLambda12(
    val first: Any?,
    val second: Any?,
    val classId: Int,
) : Function1<Any?, Any?> {
    /**
     * Swaps the argument order, so the model becomes first and the actions become second, and
     * fixes classId at 13 to match the casts in that branch.
     */
    constructor(actions: DropAppActions, model: MainViewModel) : this(model, actions, 13)

    /**
     * Any classId outside 0 to 28 falls to the else branch, which reads the captures as a submit
     * function and a text state.
     */
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> {
            val model = first as MainViewModel
            val state = second as MutableState<Boolean>
            val levelIndex = p1 as Int
            // The level is selected in a launched coroutine while the flag is cleared at once, so
            // the state turns false before the selection completes.
            model.viewModelScope.launch { mainViewModelSelectLevel(model, levelIndex) }
            state.value = false
            Unit
        }
        1 -> {
            val medians = first as Map<String, List<Long>>
            val samples = second as HashMap<String, Int>
            val label = p1 as String
            // Takes index 2 of the sorted samples, e.g. [40, 12, 30, 25, 18] sorts to [12, 18, 25,
            // 30, 40] and gives 25. getValue throws for a label missing from medians, and a list
            // shorter than three throws on the index.
            val med = medians.getValue(label).sorted()[2]
            // A label absent from samples gives null here, so the text then reads "null lines".
            val n = samples[label]
            "$label $med ms, $n lines"
        }
        2 -> {
            val cache = first as ImageBitmapCache
            val source = second as Bitmap
            val draw = p1 as DrawScope
            with(draw) {
                // The bitmap goes through the cache and is stretched to the draw area, with the
                // size rounded to whole pixels, e.g. 99.6 by 50.4 becomes 100 by 50.
                drawImage(
                    cache.of(source),
                    dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                )
            }
            Unit
        }
        3 -> {
            val profile = first as Profile
            val labels = second as Map<String, String>
            val items = p1 as JsonArrayBuilder
            // Lists only the rules that RemoteResponder.remoteFirable accepts, in profile order,
            // each as one object with the keys id, name, sub and fx.
            profile.manualEffects.filter { rule -> RemoteResponder.remoteFirable(rule) }.forEach { rule ->
                val fields = buildMap {
                    put("id", JsonPrimitive(rule.id))
                    // A null name falls back to the id, so every entry has a display name.
                    put("name", JsonPrimitive(rule.name ?: rule.id))
                    // Missing fire words or a missing trigger effect are written as JSON null
                    // rather than left out, so each object carries the same four keys.
                    put("sub", ControlCatalog.fireWords(rule, profile, labels)?.let { words ->
                        JsonPrimitive(words)
                    } ?: JsonNull)
                    put("fx", ControlCatalog.triggerFx(rule)?.let { name -> JsonPrimitive(name) } ?: JsonNull)
                }
                items.add(JsonObject(fields))
            }
            Unit
        }
        4 -> {
            val metas = first as List<ProfileMeta>
            val selectedId = second as String?
            val items = p1 as JsonArrayBuilder
            // Emits one object per meta; active is true only for the meta whose id equals
            // selectedId.
            metas.forEach { meta ->
                items.add(
                    JsonObject(
                        mapOf(
                            "id" to JsonPrimitive(meta.id),
                            "title" to JsonPrimitive(meta.displayTitle()),
                            "active" to JsonPrimitive(meta.id == selectedId),
                        ),
                    ),
                )
            }
            Unit
        }
        5 -> {
            val kinds = first as List<KindState>
            val caps = second as ToyCaps
            val items = p1 as JsonArrayBuilder
            // Adds one object per toy kind, carrying its live level, its floor and the cap that
            // caps holds for that kind.
            kinds.forEach { state ->
                val kind = state.kind
                val states = state.movers
                items.add(
                    buildJsonObject {
                        put("kind", kind.wire)
                        put("toys", state.toys)
                        put("level", state.live)
                        put("floor", state.floor)
                        put("cap", caps.of(state.kind))
                        // people holds at most the first three mover names while count holds the
                        // full total, e.g. five movers give three names and a count of 5.
                        put("people", buildJsonArray { states.take(3).forEach { state -> add(state.name) } })
                        put("count", states.size)
                        // last is written as JSON null when state.last is null.
                        put("last", state.last?.name?.let { name -> JsonPrimitive(name) } ?: JsonNull)
                    },
                )
            }
            Unit
        }
        6 -> {
            val compositor = first as CensorWindows
            val instance = second as EffectInstance
            val typed = p1 as String
            // The instance is looked up again by id in the compositor's live map; if it is gone or
            // already in its Exit phase, the typed text is dropped.
            compositor.compositor.instances[instance.id]?.takeIf { it.phase != Phase.Exit }?.let { current ->
                current.answerBox?.let { box ->
                    val outcome = box.setText(typed)
                    current.answer = box.view()
                    if (outcome == FfiAnswerOutcome.DONE) compositor.compositor.onUnlocked?.invoke(instance.id)
                }
            }
            Unit
        }
        7 -> {
            val compositor = first as EffectCompositorState
            val action = second as EngineAction.StartEffect
            val local = p1 as String
            compositor.renderStartedText(action.instance, local)
        }
        8 -> {
            val effectSpec = first as EffectSpec
            val instance = second as EffectInstance
            val draw = p1 as ReusableGraphicsLayerScope
            with(draw) {
                // Labelled censor specs use the verify alpha alone, while other specs multiply it
                // by the instance's current alpha, e.g. 0.5 times 0.8 gives 0.4.
                alpha = if (effectSpec is LabelledCensorSpec) instance.verifyAlpha else instance.alpha.value * instance.verifyAlpha
                // Clipping keeps the drawing inside the layer's bounds.
                clip = true
            }
            Unit
        }
        9 -> {
            val placeable = first as Placeable
            val bounds = second as Rect
            val scope = p1 as PlacementScope
            with(scope) {
                // Places the content at the rect's top-left corner rounded to whole pixels, e.g.
                // (10.4, 20.6) goes to (10, 21).
                placeable.place(bounds.left.roundToInt(), bounds.top.roundToInt())
            }
            Unit
        }
        10 -> {
            val current = first as SettingsRepository.Settings
            val runtime = second as EngineRuntime
            val staged = p1 as Session
            // Fails if the session bridge has not been initialised yet.
            AppGraph.sessionBridge
            // Passes the staged session as wire JSON, together with the wall-clock time and the
            // default auto-off duration, and parses the result back with toSession.
            val enabled = sessionEnable(
                staged.toWireJson(),
                System.currentTimeMillis(),
                current.autoOffDefaultMs.toULong(),
            ).toSession()
            AppGraph.sessionBridge
            val gestureLevel = runtime.currentLevel.value
            // The enabled session is then given the runtime's current level, with a negative level
            // clamped to 0 before the unsigned conversion (e.g. -1 is sent as 0). This second
            // result is what the branch returns.
            sessionNoteLevel(enabled.toWireJson(), gestureLevel.coerceAtLeast(0).toUInt()).toSession()
        }
        11 -> {
            val scope = first as CoroutineScope
            val snackbarHostState = second as SnackbarHostState
            val message = p1 as String
            // showSnackbar suspends until the snackbar is dismissed, so it runs in a launched
            // coroutine instead of holding up the caller.
            scope.launch { snackbarHostState.showSnackbar(message) }
            Unit
        }
        12 -> {
            val model = first as EffectsViewModel
            val pendingEffect = second as MutableState<DropEffectFile?>
            val file = p1 as DropEffectFile
            // The effect runs asynchronously while the pending selection is cleared at once.
            model.viewModelScope.launch { effectsRun(model, file) }
            pendingEffect.value = null
            Unit
        }
        13 -> {
            val model = first as MainViewModel
            val models = second as DropAppActions
            val note = p1 as String?
            when {
                note == null -> model.viewModelScope.launch { mainViewModelRefresh(model) }
                else -> models.message(note)
            }
            Unit
        }
        14 -> {
            val scope = first as CoroutineScope
            val model = second as AccountViewModel
            val bytes = p1 as ByteArray
            // The work is launched in the given scope, so cancelling that scope also cancels
            // accountRun.
            scope.launch { accountRun(model, bytes) }
            Unit
        }
        15 -> {
            val lifecycle = first as LifecycleOwner
            val model = second as AccountViewModel
            val effectScope = p1 as DisposableEffectScope
            // Refreshes the model on every ON_RESUME. The observer is removed when the effect
            // leaves composition, so a disposed screen stops refreshing.
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) model.refresh() }
            lifecycle.lifecycle.addObserver(observer)
            effectScope.onDispose { lifecycle.lifecycle.removeObserver(observer) }
        }
        16 -> {
            val settings = first as ArrayList<AccountTab>
            val choice = second as MutableState<AccountTab>
            // p1 indexes the tab list directly, and an index outside the list throws.
            choice.value = settings[p1 as Int]
            Unit
        }
        17 -> {
            val lifecycle = first as LifecycleOwner
            val model = second as DiscordViewModel
            val effectScope = p1 as DisposableEffectScope
            // Uses the same resume-refresh pattern as branch 15, here for the DiscordViewModel.
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) model.refresh() }
            lifecycle.lifecycle.addObserver(observer)
            effectScope.onDispose { lifecycle.lifecycle.removeObserver(observer) }
        }
        18 -> {
            val model = first as DiscordViewModel
            val command = second as DiscordCommand
            val enabled = p1 as Boolean
            // Saves a patch that changes only this command's enabled flag.
            model.save(DiscordPatch(commandEnabled = mapOf(command to enabled)))
            Unit
        }
        19 -> {
            val kind = first as ToyKind
            val value = second as MutableState<ToyCaps>
            val pct = p1 as Float
            // The slider value is rounded and written only to the field for this kind, e.g. 42.6
            // for Linear sets linearCap to 43, while copy keeps the other fields.
            value.value = when (kind) {
                ToyKind.Vibrator -> value.value.copy(vibBase = pct.roundToInt())
                ToyKind.Linear -> value.value.copy(linearCap = pct.roundToInt())
                ToyKind.Rotator -> value.value.copy(rotateCap = pct.roundToInt())
                ToyKind.Constrictor -> value.value.copy(choke = pct.roundToInt())
            }
            Unit
        }
        20 -> {
            val owner = first as LifecycleOwner
            val reload = second as (Boolean) -> Unit
            val effectScope = p1 as DisposableEffectScope
            // Tracks whether the owner is currently started.
            var started = false
            // ON_START reloads with true and ON_STOP with false; all other events are ignored.
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        started = true
                        reload(true)
                    }
                    Lifecycle.Event.ON_STOP -> {
                        started = false
                        reload(false)
                    }
                    else -> Unit
                }
            }
            // addObserver replays events up to the owner's current state, so an owner that is
            // already started calls reload(true) straight away.
            owner.lifecycle.addObserver(observer)
            effectScope.onDispose {
                owner.lifecycle.removeObserver(observer)
                // If the owner is still started at disposal, reload(false) runs once so the caller
                // does not stay in the started state; after ON_STOP, started is false and no
                // second call is made.
                if (started) reload(false)
            }
        }
        21 -> {
            val model = first as ToysViewModel
            val retryState = second as MutableState<Long>
            val outcome = p1 as ShockOutcome
            // Gap supplies its own retryInMs, and Unavailable sets 0.
            retryState.value = when (outcome) {
                is Gap -> outcome.retryInMs
                Fired -> {
                    val openShock = AppGraph.openShock
                    val settings = model.settings.value
                    val gap = openShock.gap
                    val now = SystemClock.elapsedRealtime()
                    val cooldownMs = settings.openShockCooldownMs
                    val lastMs = gap.lastMs
                    // For Fired the wait is lastMs plus the cooldown minus now, floored at 0, e.g.
                    // 10000 + 3000 - 11500 gives 1500; a lastMs of 0 gives 0.
                    if (lastMs != 0L) (lastMs + cooldownMs - now).coerceAtLeast(0L) else 0L
                }
                Unavailable -> 0L
            }
            Unit
        }
        22 -> {
            val lifecycle = first as LifecycleOwner
            val subject = second as MutableIntState
            val effectScope = p1 as DisposableEffectScope
            // Each ON_RESUME increments the counter, so anything reading subject sees a new value
            // on every resume.
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) subject.intValue++ }
            lifecycle.lifecycle.addObserver(observer)
            effectScope.onDispose { lifecycle.lifecycle.removeObserver(observer) }
        }
        23 -> {
            val after = first as SnapshotStateMap<ToyKind, *>
            val key = second as ToyKind
            val effectScope = p1 as DisposableEffectScope
            // Only cleanup is registered: the kind's entry is removed from the map when this
            // effect leaves composition.
            effectScope.onDispose { after.remove(key) }
        }
        24 -> {
            // first is only cast and never used, so a capture that is not Knob.Phrases throws
            // here.
            first as Knob.Phrases
            val slot = second as MutableState<String>
            val raw = p1 as String
            // Input is cut to its first 64 characters, and shorter text is kept whole.
            slot.value = raw.take(64)
            Unit
        }
        25 -> {
            val send = first as (JsonElement) -> Unit
            val select = second as Knob.Select
            val index = p1 as Int
            // Sends the first element of the chosen option pair, and an index outside options
            // throws.
            val chosen = select.options[index].first
            send(JsonPrimitive(chosen))
            Unit
        }
        26 -> {
            val send = first as (String, Boolean) -> Unit
            val member = second as ConsoleMember
            val checked = p1 as Boolean
            // Forwards the member id together with the new checked state.
            send(member.id, checked)
            Unit
        }
        27 -> {
            val model = first as HomeViewModel
            val models5 = second as DropAppActions
            val id = p1 as String
            // Profile switching is refused with a message while DropService reports running;
            // otherwise homeRun is launched with the id in the model's scope.
            if (DropService.state.value.running) {
                models5.message("Turn effects off to switch profiles.")
            } else {
                model.viewModelScope.launch { homeRun(model, id) }
            }
            Unit
        }
        28 -> {
            val market = first as MarketLayout
            val layout = second as MarketLayout
            val semantics = p1 as SemanticsConfiguration
            // Marks this item as selected in the semantics tree when the two layouts are equal, so
            // accessibility services report the chosen option.
            semantics[SemanticsProperties.Selected] = market == layout
            Unit
        }
        else -> {
            val submit = first as (String, (String?) -> Unit) -> Unit
            val text = second as State<String>
            val done = p1 as (String?) -> Unit
            // The text is trimmed before it is submitted, e.g. "  hi " is sent as "hi", and done
            // is passed through unchanged for submit to call.
            submit(text.value.trim(), done)
            Unit
        }
    }
}
