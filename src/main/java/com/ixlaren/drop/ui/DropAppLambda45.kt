/*
 * Dispatches one of many small UI bodies through a single two-argument function, with kind
 * choosing the body. For most kinds p1 is the current ComposerImpl and p2 its changed flags. The
 * body either draws a screen, sheet, button, toggle or selector, or skips to the end of its group.
 * Kind 26 instead treats p1 and p2 as a name and a Zone and launches a coroutine. The captured
 * values first, second and third are cast per kind, so each kind must be built with values of
 * matching types or the cast throws a ClassCastException. Callbacks handed to child composables
 * are cached in composer slots and rebuilt only when the inputs they capture change.
 */
package com.ixlaren.drop.ui

import ai.onnxruntime.`OrtUtil$$ExternalSyntheticOutline0`
import android.net.Uri
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.InteractiveComponentSizeKt
import androidx.compose.material3.MinimumInteractiveModifier
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.semantics.Role
import androidx.work.`NetworkType$EnumUnboxingLocalUtility`
import com.ixlaren.drop.BootstrapLambda3
import com.ixlaren.drop.BootstrapLambda5
import com.ixlaren.drop.capture.OneAppCaptureLambda1
import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.ocr.PpOcrLambda0
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Zone
import com.ixlaren.drop.effects.ClockUseKt
import com.ixlaren.drop.effects.ScreenShutdownCardKt
import com.ixlaren.drop.online.ConsoleTrigger
import com.ixlaren.drop.online.CreatorConsole
import com.ixlaren.drop.online.Entitlements
import com.ixlaren.drop.online.LinkPlatform
import com.ixlaren.drop.online.control.ControlGuild
import com.ixlaren.drop.online.control.ControlTargetLambda4
import com.ixlaren.drop.online.control.DiscordCommands
import com.ixlaren.drop.online.control.DiscordSettings
import com.ixlaren.drop.online.control.GuildOption
import com.ixlaren.drop.toys.KnownToyLambda0
import com.ixlaren.drop.ui.account.AccountImagesKt
import com.ixlaren.drop.ui.account.AccountViewModel
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FormatKt
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.IconButtonVariant
import com.ixlaren.drop.ui.components.KitKt
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.components.MenuTone
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.control.DiscordPageKt
import com.ixlaren.drop.ui.control.toys.ToyRowsKt
import com.ixlaren.drop.ui.control.toys.ToysViewModel
import com.ixlaren.drop.ui.effects.CustomiseSheetLambda7
import com.ixlaren.drop.ui.effects.EffectPreviewArtKt
import com.ixlaren.drop.ui.effects.FilterKnobsLambda2
import com.ixlaren.drop.ui.effects.Knob
import com.ixlaren.drop.ui.friends.CreatorFirePageLambda9
import com.ixlaren.drop.ui.friends.FiredFeedKt
import com.ixlaren.drop.ui.friends.FriendsViewModel
import com.ixlaren.drop.ui.home.HomeScreenLambda1
import com.ixlaren.drop.ui.market.AppLinksKt
import com.ixlaren.drop.ui.market.MarketHomeLambda1
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.onboarding.PickRowKt
import com.ixlaren.drop.ui.onboarding.SetupPath
import com.ixlaren.drop.ui.profiles.ProfileSheetsKt
import com.ixlaren.drop.ui.profiles.ProfilesPageKt
import com.ixlaren.drop.ui.profiles.ProfilesViewModel
import com.ixlaren.drop.ui.rules.ManualTabLambda5
import com.ixlaren.drop.ui.rules.editor.AdvancedSectionLambda1
import com.ixlaren.drop.ui.rules.editor.Fade
import com.ixlaren.drop.ui.rules.editor.OcclusionProblem
import com.ixlaren.drop.ui.rules.editor.ZoneRowKt
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.JobKt

/**
 * Shared two-argument callback for several screens; [kind] selects which body runs.
 * Most bodies are composable content taking the composer and its changed flags.
 */
class DropAppLambda45(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * The fourth Int is dropped and the fifth becomes kind, so (a, b, c, 0, 12) yields kind 12
     * with first a, second b and third c.
     */
    constructor(first: Any?, second: Any?, third: Any?, unused: Int, kind: Int) : this(first, second, third, kind)

    /**
     * Stores list in first and state in second, the reverse of the parameter order, and fixes kind
     * to 27. Branch 27 reads them back with the same swap, so changing the order here means
     * changing it there too.
     */
    constructor(state: MutableState<*>, list: ArrayList<*>, problem: OcclusionProblem) : this(list, state, problem, 27)

    /**
     * Stores the state in second and trigger in third, again swapped against the parameters, and
     * fixes kind to 15. Branch 15 reads second as the page State and third as the ConsoleTrigger.
     */
    constructor(model: FriendsViewModel, trigger: ConsoleTrigger, state: MutableState<*>) : this(model, state, trigger, 15)

    /**
     * Every kind returns Unit. The useful result is the work done on the composer or, for kind 26,
     * the launched coroutine.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The Modifier companion serves as the empty starting modifier in kinds 14 and 15.
        val companion = Modifier
        // Sentinel that rememberedValue returns for a slot that has never been written. Comparing
        // against it with === detects the first composition of each remembered callback.
        val empty = Composer.Empty
        when (kind) {
            0 -> {
                val actions = first as DropAppActions
                val state = second as MutableState<*>
                val overlay = third as Overlay
                // From here on, p1 must be the ComposerImpl of the calling composition and p2 an
                // Int of changed flags. Passing anything else fails at these casts.
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                // The first argument is false only when the low two bits of flags equal 2. For
                // flags 2, 6 or 10 that means the inputs are unchanged, and the composer may then
                // skip. For flags 0 or 3 the body runs. Skipping goes to skipToGroupEnd, which
                // keeps the earlier output in place.
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val changed = composer.changed(state)
                    // Each rememberedValue call reads the next slot of this group. The number and
                    // order of remember steps in a kind must therefore stay the same between
                    // recompositions, or later slots receive the wrong values.
                    var onClose = composer.rememberedValue()
                    if (changed || onClose === empty) {
                        // The close callback is rebuilt only when state changes or on first
                        // composition. AccountScreen thus sees the same instance across
                        // recompositions and is not forced to recompose by a fresh lambda.
                        onClose = DropAppLambda5(18, state)
                        composer.updateRememberedValue(onClose)
                    }
                    // The overlay is cast to Overlay.Account to read its tab. Building kind 0 with
                    // any other Overlay subtype throws here.
                    AccountImagesKt.AccountScreen(actions, onClose as Function0<*>, (overlay as Overlay.Account).tab, composer, 6)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val rect = first as Rect
                val label = second as String
                val onClick = third as Function0<*>
                val composer = p1 as ComposerImpl
                // Direct delegation: p2 is never read, and the callee receives a fixed constant
                // passed through updateChangedFlags. Any decision to skip is left to
                // ShutdownButtonTarget.
                ScreenShutdownCardKt.ShutdownButtonTarget(rect, label, onClick, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            2 -> {
                val actions = first as DropAppActions
                val state = second as MutableState<*>
                val uriState = third as MutableState<*>
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val changed = composer.changed(state)
                    var onClose = composer.rememberedValue()
                    if (changed || onClose === empty) {
                        onClose = DropAppLambda5(19, state)
                        composer.updateRememberedValue(onClose)
                    }
                    // The uri is read on every run of this body, so a new value reaches
                    // ProfilesPage on the next recomposition. It may be null.
                    val uri = uriState.value as Uri?
                    var onUriHandled = composer.rememberedValue()
                    // There is no change check, so this callback is created once on first
                    // composition and keeps the uriState object captured then.
                    if (onUriHandled === empty) {
                        onUriHandled = DropAppLambda5(20, uriState)
                        composer.updateRememberedValue(onUriHandled)
                    }
                    ProfilesPageKt.ProfilesPage(actions, onClose as Function0<*>, uri, onUriHandled as Function0<*>, composer, 3078)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                val model = first as AccountViewModel
                val onLoggedOut = second as Function0<*>
                val busy = third as State<*>
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    // The inputs are joined with or rather than ||, so both changed calls always
                    // run and record their values. Short-circuiting would leave the second slot
                    // unread and misalign the slots that follow.
                    val changed = composer.changedInstance(model) or composer.changed(onLoggedOut)
                    var onLogOut = composer.rememberedValue()
                    if (changed || onLogOut === empty) {
                        onLogOut = BootstrapLambda5(model, onLoggedOut, 7)
                        composer.updateRememberedValue(onLogOut)
                    }
                    // The last Boolean argument is true only while busy holds false. busy must
                    // contain a Boolean, or the cast throws.
                    FormatKt.FrostButton("Log out", onLogOut as Function0<*>, null, null, ButtonSize.Small, null, false,
                        !(busy.value as Boolean), composer, 24582, 108)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                val model = first as AccountViewModel
                val entitlementsState = second as State<*>
                val busy = third as State<*>
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val entitlements = entitlementsState.value as Entitlements?
                    val overrideOn = entitlements != null && entitlements.supporterOverride.on
                    val changed = composer.changedInstance(model)
                    var onToggle = composer.rememberedValue()
                    if (changed || onToggle === empty) {
                        // The callback depends only on the model instance and is rebuilt when that
                        // instance changes.
                        onToggle = PpOcrLambda0(26, model)
                        composer.updateRememberedValue(onToggle)
                    }
                    // The toggle's Boolean flag follows busy in the same way as the log-out
                    // button: true only while busy is false.
                    FormatKt.FrostToggle(overrideOn, onToggle as Function1<*, *>, null, !(busy.value as Boolean), composer, 0, 4)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            5 -> {
                val row = first as AccountViewModel.LinkRow
                val onLink = second as Function2<*, *, *>
                val onDismiss = third as Function0<*>
                val composer = p1 as ComposerImpl
                // Direct delegation to LinkSheet with a fixed flag constant. The row, link
                // callback and dismiss callback pass through unchanged.
                AccountImagesKt.LinkSheet(row, onLink, onDismiss, composer, AnchoredGroupPath.updateChangedFlags(385))
            }
            6 -> {
                val platform = first as LinkPlatform
                val label = second as String
                val onClick = third as Function0<*>
                val composer = p1 as ComposerImpl
                AccountImagesKt.PlatformChoice(platform, label, onClick, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            7 -> {
                // The duration may be null, and it reaches DurationField as it is.
                val duration = first as Long?
                val onChange = second as Function1<*, *>
                val modifier = third as Modifier
                val composer = p1 as ComposerImpl
                // Direct delegation; p2 is ignored here too.
                KitKt.DurationField(duration, onChange, modifier, composer, AnchoredGroupPath.updateChangedFlags(7))
            }
            8 -> {
                val title = first as String
                val body = second as String
                val modifier = third as Modifier
                val composer = p1 as ComposerImpl
                // Direct delegation; ConsentPreview gets the title, body and modifier unchanged.
                DiscordPageKt.ConsentPreview(title, body, modifier, composer, AnchoredGroupPath.updateChangedFlags(385))
            }
            9 -> {
                val guild = first as ControlGuild
                val roles = second as List<*>?
                val onPick = third as Function1<*, *>
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val roleId = guild.roleId
                    val label: String
                    // An empty roleId means the whole guild, labelled Everyone, whether or not
                    // roles have loaded.
                    if (roleId.length == 0) {
                        label = "Everyone"
                    } else if (roles != null) {
                        var found: Any? = null
                        // This is a linear scan that stops at the first option whose id equals
                        // roleId, so with duplicate ids the earlier option's name wins.
                        for (candidate in roles) {
                            if ((candidate as GuildOption).id == roleId) {
                                found = candidate
                                break
                            }
                        }
                        val option = found as GuildOption?
                        label = "@" + (if (option != null) option.name else roleId)
                    } else {
                        // A null roles list with a non-empty roleId means the list is still
                        // pending, so the ellipsis label is shown.
                        label = "Loading\u2026"
                    }
                    val changed = composer.changed(onPick)
                    var onEveryone = composer.rememberedValue()
                    // The Everyone callback is rebuilt only when onPick changes.
                    if (changed || onEveryone === empty) {
                        onEveryone = MarketHomeLambda1(2, onPick)
                        composer.updateRememberedValue(onEveryone)
                    }
                    // Everyone is marked On only when no role is set.
                    val everyoneTone = if (roleId.length == 0) MenuTone.On else MenuTone.Default
                    val items = listOf(MenuItem("Everyone", onEveryone as Function0<*>, null, null, everyoneTone, null, 44))
                    // This group wraps the loop because each role adds one remember slot. When the
                    // number of roles differs between runs, the difference stays inside this group
                    // instead of shifting the slots after it. The group is closed by end(false)
                    // after the loop.
                    composer.startReplaceGroup(1047966398)
                    // A null roles list is treated as empty, so the menu then holds only the
                    // Everyone item.
                    val options: Iterable<*> = roles ?: emptyList<GuildOption>()
                    // The list is presized to the role count when that count is known. Otherwise
                    // it starts with a capacity of 10.
                    val roleItems = ArrayList<MenuItem>(if (options is Collection<*>) options.size else 10)
                    for (item in options) {
                        val option = item as GuildOption
                        val optionLabel = "@" + option.name
                        // Each option's callback is rebuilt when onPick or that option changes.
                        // The slot used is the one at the option's position in the loop.
                        val optionChanged = composer.changed(onPick) or composer.changed(option)
                        var onSelect = composer.rememberedValue()
                        if (optionChanged || onSelect === empty) {
                            onSelect = BootstrapLambda5(onPick, option, 15)
                            composer.updateRememberedValue(onSelect)
                        }
                        // Only the option whose id matches roleId is marked On. With an empty
                        // roleId no role is marked.
                        val tone = if (option.id == roleId) MenuTone.On else MenuTone.Default
                        roleItems.add(MenuItem(optionLabel, onSelect as Function0<*>, null, null, tone, null, 44))
                    }
                    composer.end(false)
                    // Everyone comes first, then the roles in list order. The label shows the
                    // current choice computed above.
                    FormatKt.SmallSelect(label, items + roleItems, null, false, false, composer, 0, 28)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            10 -> {
                val commands = first as DiscordCommands?
                val onChange = second as Function1<*, *>
                val settings = third as DiscordSettings
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val options = listOf("Default", "Custom")
                    // A null commands value selects index 0, Default. Any non-null value selects
                    // index 1, Custom.
                    val selected = if (commands == null) 0 else 1
                    // All three captured inputs take part in the check, so a new settings or
                    // commands value rebuilds the callback.
                    val changed = composer.changed(onChange) or composer.changedInstance(commands) or
                        composer.changedInstance(settings)
                    var onSelect = composer.rememberedValue()
                    if (changed || onSelect === empty) {
                        onSelect = DropAppLambda32(onChange, commands, settings, 9)
                        composer.updateRememberedValue(onSelect)
                    }
                    // The Seg selector receives the two options, the computed index and the cached
                    // callback.
                    FormatKt.Seg(options, selected, onSelect as Function1<*, *>, null, false, false, false, null, composer, 6, 248)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            11 -> {
                val title = first as String
                val modifier = second as Modifier
                val trailing = third as Function2<*, *, *>
                val composer = p1 as ComposerImpl
                ToyRowsKt.ToyHeader(title, modifier, trailing, composer, AnchoredGroupPath.updateChangedFlags(391))
            }
            12 -> {
                val model = first as ToysViewModel
                val state = second as MutableState<*>
                val cooldown = third as State<*>
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val bolt = FrostIcons.bolt
                    // Only model and state take part in the check. The cooldown is captured as the
                    // State object itself.
                    val changed = composer.changedInstance(model) or composer.changed(state)
                    var onShock = composer.rememberedValue()
                    if (changed || onShock === empty) {
                        val lambda = DropAppLambda23(10, model, state, cooldown, false)
                        composer.updateRememberedValue(lambda)
                        onShock = lambda
                    }
                    FormatKt.FrostIconButton_PfoAEA0(bolt, "Shock", onShock as Function0<*>, null, IconButtonVariant.Danger,
                        0.0f, (cooldown.value as Number).toLong() == 0L, composer, 24630, 40)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            13 -> {
                val text = first as String
                val onChange = second as Function1<*, *>
                val knob = third as Knob
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    // The input callback is rebuilt when onChange or the knob instance changes.
                    val changed = composer.changed(onChange) or composer.changedInstance(knob)
                    var onInput = composer.rememberedValue()
                    if (changed || onInput === empty) {
                        onInput = CustomiseSheetLambda7(onChange, knob, 4)
                        composer.updateRememberedValue(onInput)
                    }
                    // The field is fixed to a width of 150 and shows text as given.
                    FormatKt.FrostInput_JBxFVLo(text, onInput as Function1<*, *>, SizeKt.width_3ABfNKs(150f), null, false, false,
                        0.0f, null, 0, 0, null, 0.0f, composer, 384, 0, 4088)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            14 -> {
                val spec = first as EffectSpec
                val frame = second as DetectionFrame
                val layerState = third as State<*>
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val isClear = spec is EffectSpec.Clear
                    // Clear and StrobeClear take the else path into a dedicated full-size box.
                    // Every other EffectSpec goes to EffectSpecLayer.
                    if (!isClear && spec !is EffectSpec.StrobeClear) {
                        composer.startReplaceGroup(-1094901750)
                        // The frame callback is tied to the frame instance and rebuilt when a new
                        // DetectionFrame arrives.
                        val changed = composer.changedInstance(frame)
                        var onFrame = composer.rememberedValue()
                        if (changed || onFrame === empty) {
                            onFrame = BootstrapLambda3(13, frame)
                            composer.updateRememberedValue(onFrame)
                        }
                        var onDone = composer.rememberedValue()
                        // The done callback has no inputs, so it is created once and reused.
                        if (onDone === empty) {
                            onDone = ControlTargetLambda4(2, null, 7)
                            composer.updateRememberedValue(onDone)
                        }
                        // The same layerState passed into this kind is handed on to the layer.
                        ClockUseKt.EffectSpecLayer(spec, null, onFrame as Function0<*>, layerState, onDone as Function2<*, *, *>, composer, 48)
                        // Closes the replace group opened for the non-clear branch.
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1094916349)
                        val fill = SizeKt.fillMaxSize(companion, 1.0f)
                        var layerBlock = composer.rememberedValue()
                        if (layerBlock === empty) {
                            layerBlock = FilterKnobsLambda2(22)
                            composer.updateRememberedValue(layerBlock)
                        }
                        // The full-size modifier is wrapped in a graphics layer whose block is
                        // created once and cached.
                        val layered = Brush.graphicsLayer(fill, layerBlock as Function1<*, *>)
                        // Box policy with top-start alignment; its children are laid out at the
                        // box origin.
                        val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                        // Box layout node emitted inline
                        val keyHash = composer.compoundKeyHash
                        // The composition locals and the materialized modifier are resolved before
                        // the node is opened, because they are applied to it right after.
                        val locals = composer.currentCompositionLocalScope()
                        val materialized = Modifier_jvmKt.materializeModifier(composer, layered)
                        val constructor = ComposeUiNode.Constructor
                        // Opens the node group. When inserting, a new UI node is created;
                        // otherwise the node already at this position is reused. The group must be
                        // closed by end(true) below.
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        // Properties are set only after the node exists, in this order: measure
                        // policy, resolved locals, key hash, then modifier.
                        AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, locals, ComposeUiNode.SetResolvedCompositionLocals)
                        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                        // This step runs when inserting or when the stored value differs from
                        // keyHash. On a recomposition with the same hash it is skipped.
                        if (composer.inserting || composer.rememberedValue() != keyHash) {
                            `OrtUtil$$ExternalSyntheticOutline0`.m(keyHash, composer, keyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                        // The first child fills the box with ERASER_BACKDROP on a rectangle shape.
                        // The clear layer added next is a later child and so draws over it.
                        BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.fillMaxSize(companion, 1.0f),
                            EffectPreviewArtKt.ERASER_BACKDROP, Brush.RectangleShape), composer, 6)
                        if (isClear) {
                            composer.startReplaceGroup(-566881783)
                            val clear = spec as EffectSpec.Clear
                            var onFinished = composer.rememberedValue()
                            if (onFinished === empty) {
                                // The finish callback takes no inputs and is created once.
                                onFinished = KnownToyLambda0(19)
                                composer.updateRememberedValue(onFinished)
                            }
                            ClockUseKt.ClearLayer(clear, onFinished as Function0<*>, composer, 48)
                            composer.end(false)
                        } else {
                            // Given the outer test, spec reaching this point is StrobeClear. The
                            // other arm only opens an empty group, so the end(false) below always
                            // has a group to close.
                            if (spec is EffectSpec.StrobeClear) {
                                composer.startReplaceGroup(-566878858)
                                var onFinished = composer.rememberedValue()
                                if (onFinished === empty) {
                                    onFinished = KnownToyLambda0(19)
                                    composer.updateRememberedValue(onFinished)
                                }
                                ClockUseKt.StrobeClearLayer(spec, onFinished as Function0<*>, layerState, composer, 48)
                            } else {
                                composer.startReplaceGroup(-399325583)
                            }
                            composer.end(false)
                        }
                        // end(true) closes the Box node opened by startReusableNode. end(false)
                        // then closes the replace group opened at the start of this branch.
                        // Swapping them would unbalance the composer's groups.
                        composer.end(true)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            15 -> {
                val model = first as FriendsViewModel
                val trigger = third as ConsoleTrigger
                val pageState = second as State<*>
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    // The Row spaces its children 8 apart and centres them vertically.
                    val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(8f),
                        Alignment.CenterVertically, composer, 54)
                    // Row layout node emitted inline
                    val keyHash = composer.compoundKeyHash
                    val locals = composer.currentCompositionLocalScope()
                    // The Row carries no modifier beyond the bare companion.
                    val materialized = Modifier_jvmKt.materializeModifier(composer, companion)
                    val constructor = ComposeUiNode.Constructor
                    // Same node sequence as the box in kind 14: open or reuse the node, then set
                    // policy, locals, key hash and modifier in that order.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, rowPolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, locals, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != keyHash) {
                        `OrtUtil$$ExternalSyntheticOutline0`.m(keyHash, composer, keyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    // The Stop and fire callbacks each have their own slot and check. Both are
                    // rebuilt when the model or the trigger changes.
                    val stopChanged = composer.changedInstance(model) or composer.changed(trigger)
                    var onStop = composer.rememberedValue()
                    if (stopChanged || onStop === empty) {
                        onStop = CreatorFirePageLambda9(model, trigger, 0)
                        composer.updateRememberedValue(onStop)
                    }
                    FormatKt.FrostButton("Stop", onStop as Function0<*>, null, null, ButtonSize.Small, null, false, false,
                        composer, 24582, 236)
                    val fireChanged = composer.changedInstance(model) or composer.changed(trigger)
                    var onFire = composer.rememberedValue()
                    if (fireChanged || onFire === empty) {
                        onFire = CreatorFirePageLambda9(model, trigger, 1)
                        composer.updateRememberedValue(onFire)
                    }
                    FormatKt.FrostButton("fire", onFire as Function0<*>, null, ButtonVariant.Outline, null, FrostIcons.fire,
                        false, !(pageState.value as CreatorConsole.PageUi).firing, composer, 199686, 84)
                    // Closes the Row node opened by startReusableNode above.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            16 -> {
                val code = first as String
                val onCopy = second as Function0<*>
                val onShare = third as Function0<*>
                val composer = p1 as ComposerImpl
                // Direct delegation; the copy and share callbacks reach MyCodeRow unchanged.
                FiredFeedKt.MyCodeRow(code, onCopy, onShare, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            17 -> {
                val model = first as MarketViewModel
                val onOpen = second as Function1<*, *>
                val onBack = third as Function0<*>
                val composer = p1 as ComposerImpl
                // Direct delegation to the browse tab with the model and both callbacks.
                AppLinksKt.MarketBrowseTab(model, onOpen, onBack, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            18 -> {
                val icon = first as ImageVector
                val value = second as String
                val label = third as String
                val composer = p1 as ComposerImpl
                // Direct delegation; icon, value and label are passed in order.
                AppLinksKt.CatalogueStat(icon, value, label, composer, AnchoredGroupPath.updateChangedFlags(391))
            }
            19 -> {
                val title = first as String
                val subtitle = second as String
                val onResult = third as Function1<*, *>
                val composer = p1 as ComposerImpl
                // Direct delegation to the creator sync page.
                AppLinksKt.MarketCreatorSyncPage(title, subtitle, onResult, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            20 -> {
                val bundle = first as ProfileBundle?
                val state = second as MutableState<*>
                val busy = third as State<*>
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    var onPick = composer.rememberedValue()
                    // The pick callback captures only state and is created once, on first
                    // composition.
                    if (onPick === empty) {
                        onPick = HomeScreenLambda1(29, state)
                        composer.updateRememberedValue(onPick)
                    }
                    FormatKt.FrostButton("Pick\u2026", onPick as Function0<*>, null, null, ButtonSize.Small, null, false,
                        bundle != null && !(busy.value as Boolean), composer, 24630, 108)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            21 -> {
                val models = first as List<*>
                val onDownload = second as Function0<*>
                val onDismiss = third as Function0<*>
                val composer = p1 as ComposerImpl
                // Direct delegation; the models list passes through unchanged.
                PickRowKt.DownloadModelsSheet(models, onDownload, onDismiss, composer, AnchoredGroupPath.updateChangedFlags(49))
            }
            22 -> {
                val title = first as String
                val path = second as SetupPath
                val onPick = third as Function1<*, *>
                val composer = p1 as ComposerImpl
                // Direct delegation; title, path and pick callback pass through.
                PickRowKt.ForkPage(title, path, onPick, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            23 -> {
                val model = first as NsfwModel
                val state = second as ModelState
                val onImpactClick = third as Function0<*>
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val ready = state is ModelState.Ready
                    // Each ModelState gets its own text. For Missing, the text is built from
                    // model.sizeMb and the " MB" suffix.
                    val status = when (state) {
                        is ModelState.Ready -> "READY"
                        is ModelState.Failed -> "FAILED"
                        is ModelState.Downloading -> "downloading"
                        ModelState.Missing -> `NetworkType$EnumUnboxingLocalUtility`.m(model.sizeMb, " MB")
                    }
                    val style = FrostType.value
                    TextKt.Text__4IGK_g(status, null,
                        if (ready) DropColors.AccHi
                        else if (state is ModelState.Failed) DropColors.Err else DropColors.Mut, 0L, 0L, null,
                        null, 0L, 0, false, 0, 0, style, composer, 0, 1572864, 65530)
                    val minimumSizeLocal = InteractiveComponentSizeKt.LocalMinimumInteractiveComponentSize
                    // The tag is made clickable with Role.Button and calls onImpactClick when
                    // pressed. It is built on MinimumInteractiveModifier.
                    FormatKt.Tag("Performance impact",
                        ImageKt.`clickable_XHw0xAI$default`(MinimumInteractiveModifier, false, null,
                            Role.Button, onImpactClick, 3), Tone.Warn, composer, 390, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            24 -> {
                val title = first as String
                val primary = second as List<*>
                val secondary = third as List<*>
                val composer = p1 as ComposerImpl
                // Direct delegation; both lists reach ReadyControlPage in the order given.
                PickRowKt.ReadyControlPage(title, primary, secondary, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            25 -> {
                val candidate = first as ProfilesViewModel.ImportCandidate
                val onImport = second as Function2<*, *, *>
                val onDismiss = third as Function0<*>
                val composer = p1 as ComposerImpl
                // Direct delegation; the import and dismiss callbacks pass through unchanged.
                ProfileSheetsKt.ImportProfileSheet(candidate, onImport, onDismiss, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            26 -> {
                val scope = first as CoroutineScope
                val state = second as MutableState<*>
                val otherState = third as MutableState<*>
                // This kind is not composable: p1 is a name and p2 a Zone, and neither is a
                // composer.
                val name = p1 as String
                val zone = p2 as Zone
                // Starts a coroutine in scope with the name, zone and both states. launch returns
                // at once, and the returned Job is not kept.
                JobKt.`launch$default`(scope, null, OneAppCaptureLambda1(name, zone, state, otherState, null, 29), 3)
            }
            27 -> {
                val state = second as MutableState<*>
                val list = first as ArrayList<*>
                val problem = third as OcclusionProblem
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    // The button callback depends on the state, the list and the problem instance,
                    // and is rebuilt when any of them changes.
                    val changed = composer.changed(state) or composer.changedInstance(list) or composer.changedInstance(problem)
                    var onStage = composer.rememberedValue()
                    if (changed || onStage === empty) {
                        onStage = ManualTabLambda5(list, problem, state, 6)
                        composer.updateRememberedValue(onStage)
                    }
                    // The button's Boolean arguments here are constants, so it is not tied to any
                    // busy state.
                    FormatKt.FrostButton("stage them", onStage as Function0<*>, null, ButtonVariant.Ghost, ButtonSize.Small,
                        null, false, false, composer, 27654, 228)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            28 -> {
                val used = first as Set<*>
                val onAdd = second as Function1<*, *>
                val onDismiss = third as Function0<*>
                val composer = p1 as ComposerImpl
                // Direct delegation; used, onAdd and onDismiss pass through to AddStepSheet.
                ZoneRowKt.AddStepSheet(used, onAdd, onDismiss, composer, AnchoredGroupPath.updateChangedFlags(385))
            }
            else -> {
                // The else branch handles 29 and any unlisted kind. An unexpected kind therefore
                // reaches these casts and fails unless first is a Fade.
                val fade = first as Fade
                val onChange = second as Function1<*, *>
                val rule = third as Rule
                val composer = p1 as ComposerImpl
                val flags = p2 as Int
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val options = listOf("instant", "fade in", "slow fade")
                    // Index i of fade in Fade.entries selects options[i]. The labels above must
                    // therefore follow the declaration order of Fade.
                    val selected = Fade.entries.indexOf(fade)
                    // The callback is rebuilt when onChange or the rule instance changes.
                    val changed = composer.changed(onChange) or composer.changedInstance(rule)
                    var onSelect = composer.rememberedValue()
                    if (changed || onSelect === empty) {
                        onSelect = AdvancedSectionLambda1(0, rule, onChange)
                        composer.updateRememberedValue(onSelect)
                    }
                    FormatKt.Seg(options, selected, onSelect as Function1<*, *>, null, false, false, false, null, composer, 6, 248)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        // All kinds share this single return; none returns a value of its own.
        return Unit
    }
}
