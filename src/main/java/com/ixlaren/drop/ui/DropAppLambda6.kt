/*
 * Suppressing visibility errors lets the branches below reach members their libraries do not
 * publish, such as SafeCollector.collectContext, ScopeCoroutine and Job.parentHandle in the final
 * branch.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ixlaren.drop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope

import com.ixlaren.drop.BootstrapKtLambda3
import com.ixlaren.drop.capture.OneAppCapture1
import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.core.capture.LastFrame
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.data.ProfileMerge
import com.ixlaren.drop.effects.CountdownCard
import com.ixlaren.drop.effects.ScreenShutdownLayer
import com.ixlaren.drop.effects.SolidBarLayer
import com.ixlaren.drop.market.EffectUse
import com.ixlaren.drop.online.Creation
import com.ixlaren.drop.online.control.ControlGuild
import com.ixlaren.drop.online.control.ControlViewer
import com.ixlaren.drop.overlay.ComposeOverlayController
import com.ixlaren.drop.overlay.ComposeOverlayControllerLambda4
import com.ixlaren.drop.overlay.OverlayContent
import com.ixlaren.drop.ui.components.Avatar
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.Cover
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.components.DropSnackbarHost
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.Meter
import com.ixlaren.drop.ui.control.GuildIcon
import com.ixlaren.drop.ui.control.toys.ToyMaxPage
import com.ixlaren.drop.ui.control.toys.ToysViewModel
import com.ixlaren.drop.ui.effects.EffectIcon
import com.ixlaren.drop.ui.effects.LibraryEffectIcon
import com.ixlaren.drop.ui.friends.initialsOf
import com.ixlaren.drop.ui.profiles.ProfilesViewModel
import com.ixlaren.drop.ui.profiles.ProfilesViewModelConfirmImport1
import com.ixlaren.drop.ui.rules.ReadChip
import com.ixlaren.drop.ui.rules.editor.VerbIcon
import com.ixlaren.drop.ui.rules.editor.VerbSpec
import com.ixlaren.drop.ui.settings.LicenseBlock
import com.ixlaren.drop.ui.settings.LicenseBlockText
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.settings.integrations.ApiKeysSettings
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
import com.ixlaren.drop.ui.theme.FrostRadius

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch

/** Two-argument callback that runs one of several bodies, chosen by [type], over the [captured] value. */
class DropAppLambda6(val type: Int, val captured: Any?) : (Any?, Any?) -> Any? {

    /**
     * The first argument is ignored, so two instances built with the same type and captured value
     * behave identically whatever id they were given.
     */
    constructor(unusedId: Int, type: Int, captured: Any?) : this(type, captured)

    /**
     * The meaning of p1 and p2 depends on type: composable branches take a Composer and an Int of
     * change flags, branches 5 and 12 take callback arguments, 14 builds a key, 20 searches text,
     * and the final branch folds context elements. Most branches return Unit; 14 returns a String,
     * 20 a Pair or null, and the final branch an Int.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Any type outside 0 to 20, negative values included, falls into the final branch, which
        // casts captured to SafeCollector.
        return when (this.type) {
            0 -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                // The body runs when the low two flag bits are not 2; otherwise shouldExecute may
                // skip it and skipToGroupEnd keeps the previous output. For example, changed = 2
                // gives 2 and 3 = 2, so skipping is allowed, while changed = 3 gives 3 and the
                // body runs.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    DropSnackbarHost(captured as SnackbarHostState, null, composer, 6)
                } else composer.skipToGroupEnd()
                Unit
            }
            1 -> {
                // p2 is not read here; the flags passed on come from
                // AnchoredGroupPath.updateChangedFlags(1) rather than from the caller, and the
                // same pattern recurs in branches 2, 3, 6, 8, 17 and 19.
                SolidBarLayer(captured as EffectSpec.BlackBar, p1 as Composer, AnchoredGroupPath.updateChangedFlags(1))
                Unit
            }
            2 -> {
                CountdownCard(captured as EffectSpec.Countdown, p1 as Composer, AnchoredGroupPath.updateChangedFlags(1))
                Unit
            }
            3 -> {
                ScreenShutdownLayer(captured as EffectSpec.ScreenShutdown, p1 as Composer, AnchoredGroupPath.updateChangedFlags(1))
                Unit
            }
            4 -> {
                val controller = captured as ComposeOverlayController
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // These four controller values are read on every run, so OverlayContent always
                    // receives the controller's current compositor, frames, clock and asset
                    // resolver.
                    val compositor = controller.compositor
                    val frames = controller.frames
                    val clock = controller.clock
                    val resolveAsset = controller.resolveAsset
                    // Each callback is cached in the composer's slots and rebuilt only when the
                    // controller instance changes or the slot is still empty; otherwise the same
                    // object is handed to OverlayContent across recompositions.
                    val firstChanged = composer.changedInstance(controller)
                    var firstCallback = composer.rememberedValue()
                    if (firstChanged || firstCallback === Composer.Empty) {
                        firstCallback = ComposeOverlayControllerLambda4(controller, 0)
                        composer.updateRememberedValue(firstCallback)
                    }
                    // The two remembered reads occupy consecutive slots, so their order must stay
                    // fixed; swapping them would hand each callback the other's cached value on
                    // the next run.
                    val secondChanged = composer.changedInstance(controller)
                    var secondCallback = composer.rememberedValue()
                    if (secondChanged || secondCallback === Composer.Empty) {
                        secondCallback = ComposeOverlayControllerLambda4(controller, 1)
                        composer.updateRememberedValue(secondCallback)
                    }
                    OverlayContent(compositor, frames, clock, resolveAsset, firstCallback as () -> Unit,
                        secondCallback as () -> Unit, composer, 0)
                } else composer.skipToGroupEnd()
                Unit
            }
            5 -> {
                val model = captured as MainViewModel
                val policy = p1 as LockPolicy
                // onResult is passed into the launched block, which receives it together with the
                // model and policy; this branch itself returns at once without waiting for it.
                val onResult = p2 as Function1<*, *>
                // The work runs on viewModelScope, so it is cancelled when the view model is
                // cleared rather than outliving the screen.
                model.viewModelScope.launch(block = OneAppCapture1(onResult, model, policy, null, 14))
                Unit
            }
            6 -> {
                GuildIcon(captured as ControlGuild, p1 as Composer, AnchoredGroupPath.updateChangedFlags(1))
                Unit
            }
            7 -> {
                val viewer = captured as ControlViewer
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // An empty name falls back to viewerId for the initials; for example, name ""
                    // and viewerId "v42" give initialsOf("v42"). viewerId and avatarUrl are passed
                    // as well.
                    Avatar(initialsOf(viewer.name.ifEmpty { viewer.viewerId }), null, viewer.viewerId, 0.dp, null, null,
                        viewer.avatarUrl, composer, 0, 58)
                } else composer.skipToGroupEnd()
                Unit
            }
            8 -> {
                ToyMaxPage(captured as ToysViewModel, p1 as Composer, AnchoredGroupPath.updateChangedFlags(1))
                Unit
            }
            9 -> {
                val listing = (captured as Creation).listing
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The cover shows initials of the listing title and rounds only its top-start
                    // corner by FrostRadius.rm, leaving the bottom-start corner square.
                    Cover(initialsOf(listing.title), listing.id, null, CoverSize.M, null,
                        RoundedCornerShape(topStart = FrostRadius.rm, bottomStart = 0.dp), null, composer, 3072, 84)
                } else composer.skipToGroupEnd()
                Unit
            }
            10 -> {
                val use = captured as EffectUse
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The icon is fixed at 16 dp and drawn from the effect and its type carried by
                    // the use.
                    EffectIcon(use.fx, Modifier.size(16.dp), use.type, false, composer, 48, 24)
                } else composer.skipToGroupEnd()
                Unit
            }
            11 -> {
                val state = captured as ModelState
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val downloading = state as? ModelState.Downloading
                    // Distinct group keys keep the downloading and idle layouts in separate slot
                    // groups, so switching between them replaces content instead of mismatching
                    // it; both paths close their group at the single end call below.
                    if (downloading == null) composer.startReplaceGroup(512042121) else {
                        composer.startReplaceGroup(512042122)
                        // A null progress shows as an empty meter at 0f, 70 dp wide.
                        Meter(downloading.progress ?: 0f, Modifier.width(70.dp), false, composer, 48, 4)
                    }
                    composer.end(false)
                } else composer.skipToGroupEnd()
                Unit
            }
            12 -> {
                val model = captured as ProfilesViewModel
                val mode = p1 as ProfilesViewModel.ImportMode
                val picks = p2 as ProfileMerge.Picks
                // The pending candidate is read and cleared before the launch, so a second call
                // made while the import coroutine is still running finds null and starts nothing.
                val importing = model._importing
                val candidate = importing.value
                if (candidate != null) {
                    importing.value = null
                    model.viewModelScope.launch(block = ProfilesViewModelConfirmImport1(mode, model, candidate, picks, null))
                }
                Unit
            }
            13 -> {
                val chip = captured as ReadChip
                val effectName = chip.effectName
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // A named library effect gets its own icon; without a name the icon falls back
                    // to the chip's effect type, each in its own replace group so switching paths
                    // does not reuse the other's slots.
                    if (effectName != null) {
                        composer.startReplaceGroup(-1030164386)
                        LibraryEffectIcon(effectName, Modifier.size(16.dp), composer, 48)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1030062861)
                        EffectIcon(null, Modifier.size(16.dp), chip.effectType, false, composer, 48, 25)
                        composer.end(false)
                    }
                } else composer.skipToGroupEnd()
                Unit
            }
            // Builds a key from the level and rule ids, ignoring p1; level id 3 and rule id 7 give
            // "rule-3-7". Keys stay distinct only while rule ids are distinct within a level.
            14 -> "rule-" + (captured as Level).id + "-" + (p2 as Rule).id
            15 -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) VerbIcon(captured as VerbSpec, Modifier.size(20.dp), composer, 48) else composer.skipToGroupEnd()
                Unit
            }
            16 -> {
                val snapshot = captured as LastFrame.Snapshot
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val bitmap = snapshot.bitmap
                    // FillBounds stretches the bitmap to fill the whole area, ignoring its aspect
                    // ratio, so zone coordinates drawn over it map to the full image.
                    Image(bitmap.asImageBitmap(), "Your captured screen, drag to draw a zone", Modifier.fillMaxSize(1f), ContentScale.FillBounds, composer, 25008)
                } else composer.skipToGroupEnd()
                Unit
            }
            17 -> {
                LicenseBlockText(captured as LicenseBlock, p1 as Composer, AnchoredGroupPath.updateChangedFlags(1))
                Unit
            }
            18 -> {
                val model = captured as SettingsViewModel
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The reset callback is cached and rebuilt only when a different view model
                    // instance arrives, so FrostButton gets the same lambda across recompositions.
                    val modelChanged = composer.changedInstance(model)
                    var onReset = composer.rememberedValue()
                    if (modelChanged || onReset === Composer.Empty) {
                        onReset = BootstrapKtLambda3(20, model)
                        composer.updateRememberedValue(onReset)
                    }
                    FrostButton("Reset", onReset as () -> Unit, null, null, ButtonSize.Small, null, false, false, composer, 24582, 236)
                } else composer.skipToGroupEnd()
                Unit
            }
            19 -> {
                ApiKeysSettings(captured as IntegrationsViewModel, p1 as Composer, AnchoredGroupPath.updateChangedFlags(1))
                Unit
            }
            20 -> {
                val chars = captured as CharArray
                val sequence = p1 as CharSequence
                val startIndex = p2 as Int
                // The search is case-sensitive and starts at startIndex. With chars ':' and '/',
                // "a:b" from index 0 gives index 1, and the match length is always 1.
                val index = sequence.indexOfAny(chars, startIndex, false)
                // null signals that no further delimiter exists after startIndex.
                if (index < 0) null else Pair(index, 1)
            }
            else -> {
                // Counts context elements shared with the collector and rejects emissions from a foreign job
                val collector = captured as SafeCollector<*>
                // count is the running total from earlier elements and element is the next one, so
                // results chain through the context element by element.
                val count = p1 as Int
                val element = p2 as CoroutineContext.Element
                val key = element.key
                // The element with the same key in the collector's context is the one the emitting
                // context must match.
                val collectElement = collector.collectContext[key]
                if (key === Job) {
                    val collectJob = collectElement as Job?
                    var emissionParentJob = element as Job?
                    while (true) {
                        if (emissionParentJob == null) break
                        if (emissionParentJob === collectJob) break
                        if (emissionParentJob !is ScopeCoroutine<*>) break
                        emissionParentJob = emissionParentJob.parentHandle?.parent
                    }
                    // If the walk stopped anywhere other than the collector's job, error throws
                    // IllegalStateException with this message and the emission is rejected.
                    if (emissionParentJob !== collectJob) error("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of ${emissionParentJob}, expected child of ${collectJob}.\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
                    // A Job counts toward the total only when the collector's context also has
                    // one.
                    if (collectJob != null) count + 1 else count
                } else if (element !== collectElement) {
                    // Any other mismatched element yields a large negative value that later +1
                    // steps cannot bring back to a non-negative count.
                    Int.MIN_VALUE
                } else {
                    // An element identical to the collector's counts as one match.
                    count + 1
                }
            }
        }
    }
}
