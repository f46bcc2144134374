/*
 * Packs one of thirty small behaviours into a single two-argument function object: a constructor
 * stores an integer selector and two captured values, and invoke later branches on the selector to
 * decide how to cast and use them. Most branches are Compose content bodies that take the Composer
 * as p1 and the change bitmask as p2, then draw a button, toggle, editor, row or layout node from
 * the captured pair. A few branches, such as selectors 1 and 23, are ordinary callbacks that read
 * p1 and p2 as strings. The captured values are fixed at construction and never change, so callers
 * must pair each selector with values of the exact types that branch casts to, or invoke throws a
 * ClassCastException.
 */
package com.ixlaren.drop.ui.components

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.BootstrapKtExternalSyntheticLambda3
import com.ixlaren.drop.BootstrapKtExternalSyntheticLambda5
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.market.EffectStats
import com.ixlaren.drop.market.MarketReview
import com.ixlaren.drop.online.control.CallSource
import com.ixlaren.drop.online.control.ControlBlock
import com.ixlaren.drop.online.control.ControlGuild
import com.ixlaren.drop.online.control.ControlLogEntry
import com.ixlaren.drop.online.control.ControlOwner
import com.ixlaren.drop.online.control.ControlTarget
import com.ixlaren.drop.online.control.ControlViewer
import com.ixlaren.drop.overlay.CensorWindows
import com.ixlaren.drop.overlay.ControlBannerStrip
import com.ixlaren.drop.ui.control.ArmButton
import com.ixlaren.drop.ui.control.ControlFormat
import com.ixlaren.drop.ui.control.ControlSheetsKtExternalSyntheticLambda12
import com.ixlaren.drop.ui.control.ControlViewModel
import com.ixlaren.drop.ui.control.Embed
import com.ixlaren.drop.ui.control.OwnServerRow
import com.ixlaren.drop.ui.control.StatusRow
import com.ixlaren.drop.ui.effects.EffectIcon
import com.ixlaren.drop.ui.effects.FilterSpecEditor
import com.ixlaren.drop.ui.effects.LabelledSpecEditor
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.SpecEditor
import com.ixlaren.drop.ui.friends.CreatorSyncTab
import com.ixlaren.drop.ui.friends.FiredEntry
import com.ixlaren.drop.ui.friends.FriendsViewModel
import com.ixlaren.drop.ui.home.HomeScreenKtExternalSyntheticLambda4
import com.ixlaren.drop.ui.market.EffectTags
import com.ixlaren.drop.ui.market.MarketHomeKtExternalSyntheticLambda1
import com.ixlaren.drop.ui.market.MarketHomeKtExternalSyntheticLambda18
import com.ixlaren.drop.ui.market.MarketPublishScreenKtExternalSyntheticLambda6
import com.ixlaren.drop.ui.market.ReviewRow
import com.ixlaren.drop.ui.market.ShareForm
import com.ixlaren.drop.ui.market.StatGlyph
import com.ixlaren.drop.ui.onboarding.OnboardingLauncher
import com.ixlaren.drop.ui.onboarding.PathTile
import com.ixlaren.drop.ui.onboarding.SetupPath
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Shared two-argument lambda; [classId] selects which body runs on the two captured values.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
public class KitKtExternalSyntheticLambda11 : Function2<Any?, Any?, Any?> {
    /**
     * Chooses the branch inside invoke; 0 to 28 pick a specific body and any other value falls
     * through to the else branch that draws the setup path tiles.
     */
    public val classId: Int
    /**
     * First captured value; its meaning and type depend entirely on classId, for example a
     * ControlViewModel for 8 or an ImageVector for 24.
     */
    public val first: Any?
    public val second: Any?

    public constructor(unused: Int, classId: Int, first: Any?, second: Any?) {
        // The leading Int is accepted and discarded; only classId, first and second are stored,
        // same as the three-argument constructor below.
        this.classId = classId
        this.first = first
        this.second = second
    }

    /**
     * Same storage as the constructor above, with the selector moved to the last position.
     */
    public constructor(first: Any?, second: Any?, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
    }

    /**
     * Fixes the selector to 27; note the swap, the name goes into second and the State into first,
     * because branch 27 reads them that way round.
     */
    public constructor(name: String, effects: State<*>) {
        this.classId = 27
        this.second = name
        this.first = effects
    }

    /**
     * Fixes the selector to 12 and, as with the name/State constructor, stores title in second and
     * content in first to match how branch 12 reads them.
     */
    public constructor(title: String, content: ComposableLambdaImpl, unused: Int) {
        this.classId = 12
        this.second = title
        this.first = content
    }

    /**
     * Each branch casts first, second, p1 and p2 to the types it expects; a mismatch between the
     * constructor arguments and classId fails here at call time rather than at construction.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (this.classId) {
            0 -> {
                val content = first as (String, Composer, Int) -> Unit
                val text = second as String
                val composer = p1 as Composer
                val changed = p2 as Int
                // Runs the body unless the low two bits of changed equal 2 and the composer agrees
                // to skip; on a skip, skipToGroupEnd keeps the previously emitted content for this
                // group.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Passes 0 as the flags, so content gets no hint that text is unchanged and
                    // decides on its own whether to skip.
                    content(text, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val target = first as ControlTarget
                val control = second as CallSource.Control
                val kind = p1 as String
                val detail = p2 as String
                // Copies the current owner's viewerId, name and controlSessionId into a new
                // ControlOwner whose fourth field is the fixed string "dom", and that copy, not
                // the original owner, is what gets recorded with the action.
                val owner = control.owner
                val actingOwner = ControlOwner(owner.viewerId, owner.name, owner.controlSessionId, "dom")
                // kind and detail are taken straight from the two call arguments, so this branch
                // is a plain callback rather than a composable body.
                target.notes.act(kind, actingOwner, detail)
            }
            2 -> {
                val slot = first as CensorWindows.Slot
                val windows = second as CensorWindows
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val instance = slot.instance
                    // The replace group is always started and ended, even when instance is null,
                    // so the slot table sees the same group structure on every pass.
                    composer.startReplaceGroup(1387444618)
                    if (instance != null) {
                        // Keying the movable group by instance.id lets Compose keep the window
                        // content's remembered state with the same instance if its position among
                        // sibling groups shifts.
                        composer.startMovableGroup(-2032850554, instance.id)
                        val typing = slot.typing
                        val slotChanged = composer.changedInstance(slot)
                        var remembered = composer.rememberedValue()
                        // Rebuilds the close callback only when slot is a different instance or
                        // nothing is remembered yet; otherwise the same callback object is reused
                        // so CensorWindowContent sees a stable argument.
                        if (slotChanged || remembered === Composer.Empty) {
                            remembered = BootstrapKtExternalSyntheticLambda3(7, slot)
                            composer.updateRememberedValue(remembered)
                        }
                        windows.CensorWindowContent(instance, typing, remembered as () -> Unit, composer, 0)
                        composer.endMovableGroup()
                    }
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                val banner = first as com.ixlaren.drop.online.control.ControlBanner
                val onAction = second as Function1<Any?, Unit>
                val composer = p1 as Composer
                // In this and the other branches that call updateChangedFlags, p2 is ignored; the
                // callee receives a fixed flag value instead of the caller's change mask.
                ControlBannerStrip(banner, onAction, composer, updateChangedFlags(1))
            }
            4 -> {
                val state = first as SnackbarHostState
                val modifier = second as Modifier
                val composer = p1 as Composer
                DropSnackbarHost(state, modifier, composer, updateChangedFlags(7))
            }
            5 -> {
                val state = first as PlaybarState
                val modifier = second as Modifier
                val composer = p1 as Composer
                Playbar(state, modifier, composer, updateChangedFlags(1))
            }
            6 -> {
                val content = first as ComposableLambdaImpl
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The captured second value is handed to content as its single argument, with
                    // flags 0.
                    content.invoke(second, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            7 -> {
                val bitmap = first as Bitmap
                val modifier = second as Modifier
                val composer = p1 as Composer
                RemoteImage(bitmap, modifier, composer, updateChangedFlags(49))
            }
            8 -> {
                val model = first as ControlViewModel
                val entry = second as ControlLogEntry
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Uses `or`, not `||`, so both changed checks always run; each call consumes a
                    // slot position and skipping one would misalign the slot table.
                    val inputsChanged = composer.changedInstance(model) or composer.changed(entry)
                    var remembered = composer.rememberedValue()
                    if (inputsChanged || remembered === Composer.Empty) {
                        // The callback captures both model and entry, so it is rebuilt whenever
                        // either input changes.
                        remembered = BootstrapKtExternalSyntheticLambda5(model, entry, 11)
                        composer.updateRememberedValue(remembered)
                    }
                    ArmButton("Block", remembered as () -> Unit, null, null, ButtonVariant.Secondary, false,
                        composer, 24582, 44)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            9 -> {
                val model = first as ControlViewModel
                val block = second as ControlBlock
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Same remember pattern as the Block branch above: recreate the callback when
                    // the model or the block differs from the last pass.
                    val inputsChanged = composer.changedInstance(model) or composer.changed(block)
                    var remembered = composer.rememberedValue()
                    if (inputsChanged || remembered === Composer.Empty) {
                        remembered = BootstrapKtExternalSyntheticLambda5(model, block, 10)
                        composer.updateRememberedValue(remembered)
                    }
                    FrostButton("Unblock", remembered as () -> Unit, null, null, ButtonSize.Small, null, false,
                        false, composer, 24582, 236)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            10 -> {
                val availability = first as ControlFormat.Availability
                val label = second as String
                val composer = p1 as Composer
                StatusRow(availability, label, composer, updateChangedFlags(1))
            }
            11 -> {
                val onAction = first as Function2<*, *, *>
                val viewer = second as ControlViewer
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // This branch builds a row layout node by hand; the steps from here to endNode
                    // must stay in this order because the composer expects node creation or reuse
                    // before any Updater set calls.
                    val policy = rowMeasurePolicy(Arrangement.spacedBy(6.dp), Alignment.Top, composer, 6)
                    val compositeKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val modifier = composer.materializeModifier(Modifier)
                    val factory = ComposeUiNode.Constructor
                    composer.startReusableNode()
                    // On first insertion a new node is created from the factory; on recomposition
                    // the existing node is reused.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(policy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is applied only when inserting or when it differs from the
                    // stored value, avoiding a redundant node update on every recomposition.
                    if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        composer.updateRememberedValue(compositeKeyHash)
                        composer.apply(compositeKeyHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(modifier, ComposeUiNode.SetModifier)
                    // Kick and Block each read their own remembered slot in sequence; swapping the
                    // two buttons or removing one would shift which slot each callback is read
                    // from.
                    val kickChanged = composer.changed(onAction) or composer.changed(viewer)
                    var onKick = composer.rememberedValue()
                    if (kickChanged || onKick === Composer.Empty) {
                        // The trailing 0 and 1 passed with onAction and viewer are the only
                        // difference between the Kick and Block callbacks.
                        onKick = ControlSheetsKtExternalSyntheticLambda12(onAction, viewer, 0)
                        composer.updateRememberedValue(onKick)
                    }
                    ArmButton("Kick", onKick as () -> Unit, null, null, ButtonVariant.Secondary, false,
                        composer, 24582, 44)
                    val blockChanged = composer.changed(onAction) or composer.changed(viewer)
                    var onBlock = composer.rememberedValue()
                    if (blockChanged || onBlock === Composer.Empty) {
                        onBlock = ControlSheetsKtExternalSyntheticLambda12(onAction, viewer, 1)
                        composer.updateRememberedValue(onBlock)
                    }
                    ArmButton("Block", onBlock as () -> Unit, null, null, null, false, composer, 6, 60)
                    // Closes the node opened by startReusableNode; both buttons above become its
                    // children.
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }
            }
            12 -> {
                val title = second as String
                val content = first as ComposableLambdaImpl
                val composer = p1 as Composer
                Embed(title, content, composer, updateChangedFlags(49))
            }
            13 -> {
                val guild = first as ControlGuild
                val onClick = second as () -> Unit
                val composer = p1 as Composer
                OwnServerRow(guild, onClick, composer, updateChangedFlags(1))
            }
            14 -> {
                val guild = first as ControlGuild
                val onChange = second as Function1<*, *>
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The toggle shows the guild's current announceLive value; the change callback
                    // is remembered against onChange only, so a new guild with the same callback
                    // reuses it.
                    val announceLive = guild.announceLive
                    val callbackChanged = composer.changed(onChange)
                    var remembered = composer.rememberedValue()
                    if (callbackChanged || remembered === Composer.Empty) {
                        remembered = MarketHomeKtExternalSyntheticLambda18(4, onChange)
                        composer.updateRememberedValue(remembered)
                    }
                    FrostToggle(announceLive, remembered as (Boolean) -> Unit, null, false, composer, 0, 12)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            15 -> {
                val element = first as JsonElement?
                val onChange = second as Function1<*, *>
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Falls back to false when the element is null, not a primitive, or a
                    // primitive whose content is not a boolean, for example the number 3 or
                    // JsonNull.
                    val checked = (element as? JsonPrimitive)?.booleanOrNull ?: false
                    val callbackChanged = composer.changed(onChange)
                    var remembered = composer.rememberedValue()
                    if (callbackChanged || remembered === Composer.Empty) {
                        // Same wrapper as the branch above but built with 6 instead of 4, so the
                        // two toggles forward their value through different wrappers of the same
                        // kind.
                        remembered = MarketHomeKtExternalSyntheticLambda18(6, onChange)
                        composer.updateRememberedValue(remembered)
                    }
                    FrostToggle(checked, remembered as (Boolean) -> Unit, null, false, composer, 0, 12)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            16 -> {
                val spec = first as EffectSpec
                val onChange = second as Function1<Any?, Unit>
                val composer = p1 as Composer
                SpecEditor(spec, onChange, composer, updateChangedFlags(1))
            }
            17 -> {
                val effect = first as PickableEffect
                val onToggle = second as (Boolean) -> Unit
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // onToggle is passed through as is, with no remembering, because it already
                    // arrives as a captured value.
                    FrostToggle(effect.enabled, onToggle, null, false, composer, 0, 12)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            18 -> {
                val spec = first as FilterSpec
                val onChange = second as Function1<Any?, Unit>
                val composer = p1 as Composer
                FilterSpecEditor(spec, onChange, composer, updateChangedFlags(1))
            }
            19 -> {
                val launcher = first as ManagedActivityResultLauncher<*, *>
                val spec = second as GlitchImageSpec
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Only the launcher instance is tracked; a different spec alone does not
                    // rebuild the Browse callback.
                    val launcherChanged = composer.changedInstance(launcher)
                    var remembered = composer.rememberedValue()
                    if (launcherChanged || remembered === Composer.Empty) {
                        remembered = OnboardingLauncher(launcher as ManagedActivityResultLauncher<Any, Any>, 2)
                        composer.updateRememberedValue(remembered)
                    }
                    FrostButton("Browse", remembered as () -> Unit, null, null, null, null, false,
                        spec.assets.size < 16, composer, 6, 124)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            20 -> {
                val spec = first as LabelledCensorSpec
                val onChange = second as Function1<Any?, Unit>
                val composer = p1 as Composer
                LabelledSpecEditor(spec, onChange, composer, updateChangedFlags(1))
            }
            21 -> {
                val model = first as FriendsViewModel
                val onOpen = second as Function2<Any?, Any?, Unit>
                val composer = p1 as Composer
                // No skip check here; the tab is always called, with the selector's fixed flags.
                CreatorSyncTab(model, onOpen, composer, updateChangedFlags(49))
            }
            22 -> {
                val model = first as FriendsViewModel
                val entry = second as FiredEntry
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Same inputs-changed test as the control log branches: the Stop callback
                    // depends on both the model and the fired entry.
                    val inputsChanged = composer.changedInstance(model) or composer.changed(entry)
                    var remembered = composer.rememberedValue()
                    if (inputsChanged || remembered === Composer.Empty) {
                        remembered = BootstrapKtExternalSyntheticLambda3(model, entry)
                        composer.updateRememberedValue(remembered)
                    }
                    FrostButton("Stop", remembered as () -> Unit, null, null, ButtonSize.Small, null, false, false,
                        composer, 24582, 236)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            23 -> {
                val openLink = first as HomeScreenKtExternalSyntheticLambda4
                val model = second as FriendsViewModel
                // p1 and p2 are a link and an error text here, not a Composer and flags, so this
                // branch only handles a result.
                val link = p1 as String?
                val error = p2 as String?
                if (link != null) {
                    // A non-null link wins even when an error text is also present.
                    openLink.invoke(link)
                } else {
                    // When both are null the user still gets a message, the fixed fallback text.
                    model.message(error ?: "Couldn't open that")
                }
            }
            24 -> {
                val icon = first as ImageVector
                val label = second as String
                val composer = p1 as Composer
                StatGlyph(icon, label, composer, updateChangedFlags(7))
            }
            25 -> {
                val review = first as MarketReview
                val modifier = second as Modifier
                val composer = p1 as Composer
                ReviewRow(review, modifier, composer, updateChangedFlags(1))
            }
            26 -> {
                val effect = first as PickableEffect
                val stats = second as EffectStats
                val composer = p1 as Composer
                EffectTags(effect, stats, composer, updateChangedFlags(1))
            }
            27 -> {
                val name = second as String
                val effects = first as State<List<PickableEffect>>
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val modifier = Modifier.size(16.dp)
                    // Matches by name and takes the first hit, so with duplicate names only the
                    // first effect's type is used; with no match the icon gets a null type.
                    val effect = effects.value.firstOrNull { it.name == name }
                    // The icon size is always 16 dp, built fresh on each pass of this branch.
                    EffectIcon(name, modifier, effect?.type, false, composer, 48, 24)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            28 -> {
                val form = first as ShareForm
                val busy = second as MutableState<Boolean>
                val composer = p1 as Composer
                val changed = p2 as Int
                // Reading busy.value inside this body ties the checkbox to that state, so a change
                // to busy recomposes it and flips whether it is interactive.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val creatorSync = form.creatorSync
                    val formChanged = composer.changedInstance(form)
                    var remembered = composer.rememberedValue()
                    if (formChanged || remembered === Composer.Empty) {
                        remembered = MarketPublishScreenKtExternalSyntheticLambda6(form, 8)
                        composer.updateRememberedValue(remembered)
                    }
                    // The checkbox's fourth argument is the negation of busy: true while not busy,
                    // false while busy.
                    FrostCheckbox(creatorSync, remembered as (Boolean) -> Unit, null, !busy.value, composer, 0, 4)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // A null path is allowed and means neither tile below is marked selected.
                val path = first as SetupPath?
                val onPick = second as Function1<*, *>
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Builds a column node with the same manual node sequence as the Kick/Block
                    // row, here spaced by 8 dp and start-aligned.
                    val policy = columnMeasurePolicy(Arrangement.spacedBy(8.dp), Alignment.Start, composer, 6)
                    val compositeKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val modifier = composer.materializeModifier(Modifier)
                    val factory = ComposeUiNode.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(policy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        composer.updateRememberedValue(compositeKeyHash)
                        composer.apply(compositeKeyHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(modifier, ComposeUiNode.SetModifier)
                    val gamepad = FrostIcons.gamepad
                    // Compares against SetupPath.Control, so at most one of the two tiles is
                    // selected at a time.
                    val controlSelected = path == SetupPath.Control
                    val controlChanged = composer.changed(onPick)
                    var onControl = composer.rememberedValue()
                    if (controlChanged || onControl === Composer.Empty) {
                        // Both tile callbacks wrap the same onPick and differ only in the 5 and 6
                        // passed with it; each has its own remembered slot, read in tile order.
                        onControl = MarketHomeKtExternalSyntheticLambda1(5, onPick)
                        composer.updateRememberedValue(onControl)
                    }
                    PathTile("Someone controls me",
                        "A partner, a friend or a Discord server fires effects on your screen. Pause or end it any time.",
                        gamepad, controlSelected, onControl as () -> Unit, composer, 390)
                    val spin = FrostIcons.spin
                    val soloSelected = path == SetupPath.Solo
                    val soloChanged = composer.changed(onPick)
                    var onSolo = composer.rememberedValue()
                    if (soloChanged || onSolo === Composer.Empty) {
                        // Rebuilt only when onPick changes, so the Solo callback stays the same
                        // object across recompositions that change only path.
                        onSolo = MarketHomeKtExternalSyntheticLambda1(6, onPick)
                        composer.updateRememberedValue(onSolo)
                    }
                    PathTile("Just me",
                        "Censor porn, spirals, flashed words, affirmations. On a timer or on what it detects.",
                        spin, soloSelected, onSolo as () -> Unit, composer, 438)
                    // Ends the column node; the two PathTile calls above are its only children.
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        // Every branch, composable or not, ends here, so invoke always returns Unit.
        return Unit
    }
}
