/*
 * Renders one of five Compose content bodies from a single Function3 implementation, chosen by an
 * integer tag fixed at construction. Each public constructor puts its eight arguments into eight
 * untyped slots in its own order, and invoke casts them back, so a constructor's slot order and
 * its branch's reads must change together. Every branch asks the composer whether it may skip, and
 * otherwise remembers callback objects keyed on the values they close over before emitting child
 * composables. Branches 0 and 2 also build a layout node inline (a Box and a padded Column), which
 * must be closed with end(true) before the branch returns.
 */
package com.ixlaren.drop.ui.rules

import ai.onnxruntime.`OrtUtil$$ExternalSyntheticOutline0`

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode

import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.MarketReview
import com.ixlaren.drop.overlay.CensorWindowsLambda12
import com.ixlaren.drop.toys.KnownToyLambda0
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.DropAppLambda23
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIconButton_PfoAEA0
import com.ixlaren.drop.ui.components.FrostMenu
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.FrostInput_JBxFVLo
import com.ixlaren.drop.ui.components.FrostTextArea_WH_ejsw
import com.ixlaren.drop.ui.components.KitLambda4
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.components.MenuRow
import com.ixlaren.drop.ui.components.MenuTitle
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.SheetFooter
import com.ixlaren.drop.ui.effects.EffectLibraryLambda26
import com.ixlaren.drop.ui.effects.EffectLibraryLambda29
import com.ixlaren.drop.ui.market.CharCount
import com.ixlaren.drop.ui.market.MarketDetailSheetsLambda9
import com.ixlaren.drop.ui.market.MarketSubmission
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.market.QuietLine
import com.ixlaren.drop.ui.market.ReviewRow
import com.ixlaren.drop.ui.market.StarPicker
import com.ixlaren.drop.ui.market.YourRatingRow
import com.ixlaren.drop.ui.settings.ModelSheetLambda0
import com.ixlaren.drop.ui.settings.ModelSheetLambda3
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.theme.BackdropLambda1

import kotlinx.coroutines.CoroutineScope

// Shared composable content block; [classId] selects which of the five bodies runs:
// 0 = rule row trailing actions, 1 = toy bulk menu, 2 = market reviews item,
// 3 = review sheet, 4 = model picker sheet.
class ManualTabLambda1 private constructor(
    val classId: Int,
    val captured0: Any?,
    val captured1: MutableState<*>,
    val captured2: Function0<*>,
    val captured3: Any?,
    val captured4: Any?,
    val captured5: Any?,
    val captured6: Any?,
    val captured7: Any?,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Branch 0 slots: gate→0, fireState→1, onFired→2, menuOpen→3, onEdit→4, rule→5, onUpdate→6,
     * onDelete→7, which is the same order as the parameters.
     */
    constructor(
        gate: FireGate,
        fireState: MutableState<*>,
        onFired: Function0<*>,
        menuOpen: MutableState<*>,
        onEdit: Function0<*>,
        rule: Rule?,
        onUpdate: Function1<*, *>,
        onDelete: Function0<*>,
    ) : this(0, gate, fireState, onFired, menuOpen, onEdit, rule, onUpdate, onDelete)

    /**
     * Branch 1 slots do not follow the parameter order: items→0, more→1, onDetail→2, detail→3,
     * actions→4, filtered→5, selection→6, scope→7. Invoke reads filtered back as State, which
     * every MutableState also is.
     */
    constructor(
        items: ArrayList<*>,
        actions: DropAppActions,
        scope: CoroutineScope,
        filtered: MutableState<*>,
        selection: Set<*>,
        onDetail: Function0<*>,
        more: MutableState<*>,
        detail: MutableState<*>,
    ) : this(1, items, more, onDetail, detail, actions, filtered, selection, scope)

    /**
     * Branch 2 slots: listing→0, detailUi→1, onRate→2, showAllReviews→3, vm→4, username→5,
     * ratingBusy→6, signedIn→7. The two typed slots (1 and 2) receive the detail state and the
     * rate callback.
     */
    constructor(
        listing: MarketListing?,
        detailUi: MutableState<*>,
        vm: MarketViewModel,
        signedIn: State<*>,
        onRate: Function0<*>,
        showAllReviews: MutableState<*>,
        username: State<*>,
        ratingBusy: MutableState<*>,
    ) : this(2, listing, detailUi, onRate, showAllReviews, vm, username, ratingBusy, signedIn)

    /**
     * Branch 3 slots: sub→0, body→1, onClose→2, stars→3, onDeleted→4, onSubmit→5, onDelete→6,
     * review→7. body and onClose go into slots 1 and 2 because those slots are typed MutableState
     * and Function0.
     */
    constructor(
        sub: MarketSubmission,
        stars: ParcelableSnapshotMutableIntState,
        body: MutableState<*>,
        review: MarketReview?,
        onDelete: Function1<*, *>,
        onClose: Function0<*>,
        onDeleted: Function0<*>,
        onSubmit: Function3<*, *, *, *>,
    ) : this(3, sub, body, onClose, stars, onDeleted, onSubmit, onDelete, review)

    /**
     * Branch 4 slots: installed→0, customPath→1, onDone→2, suggested→3, extra→4, activeModel→5,
     * downloads→6, vm→7.
     */
    constructor(
        installed: ArrayList<*>,
        suggested: ArrayList<*>,
        extra: ArrayList<*>,
        vm: SettingsViewModel,
        activeModel: MutableState<*>,
        downloads: MutableState<*>,
        customPath: MutableState<*>,
        onDone: Function0<*>,
    ) : this(4, installed, customPath, onDone, suggested, extra, activeModel, downloads, vm)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Only the constructors set classId, and they set it to 0 through 4, so the else branch
        // serves tag 4.
        when (this.classId) {
            0 -> {
                // Slot reads here must match the first secondary constructor; slots 1 and 2 are
                // read later, where they are used.
                val gate = this.captured0 as FireGate
                val menuOpen = this.captured3 as MutableState<*>
                val onEdit = this.captured4 as Function0<*>
                val rule = this.captured5 as Rule?
                val onUpdate = this.captured6 as Function1<*, *>
                val onDelete = this.captured7 as Function0<*>
                val composer = p2 as ComposerImpl
                val flags = p3 as Int
                // The composer may skip only when bit 0x10 is set and bit 0x01 is clear. For
                // example, flags 16 gives 16 & 0x11 = 16, so the first argument is false and the
                // block can be skipped. Flags 17 or 0 give true, so the block runs.
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    // The fire callback is rebuilt only if gate, fireState or onFired changed
                    // since the last composition. Otherwise the remembered instance is reused and
                    // FrostButton receives the same lambda object.
                    val gateChanged = composer.changedInstance(gate)
                    val fireState = this.captured1
                    val stateChanged = gateChanged or composer.changed(fireState)
                    val onFired = this.captured2
                    val invalid = stateChanged or composer.changed(onFired)
                    // Remembered slots are positional. The rememberedValue/updateRememberedValue
                    // pairs in this branch must run in the same order on every composition.
                    var onFireClick = composer.rememberedValue()
                    if (invalid || onFireClick == Composer.Empty) {
                        onFireClick = ManualTabLambda5(gate, onFired, fireState, 0)
                        composer.updateRememberedValue(onFireClick)
                    }
                    FrostButton("fire", onFireClick as () -> Unit, null, ButtonVariant.Outline, ButtonSize.Small,
                            FrostIcons.fire, false, false, composer, 224262, 196)
                    // Box layout with TopStart alignment and no propagation of minimum
                    // constraints. It holds the overflow button and its menu, so the menu is laid
                    // out relative to that button.
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val compositeKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalScope()
                    val modifier = Modifier_jvmKt.materializeModifier(composer, Modifier)
                    val factory = ComposeUiNode.Constructor
                    // On the first composition a new layout node is created. On later compositions
                    // the existing node is reused, and the setters below update only what differs.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The composite key hash is written when the node is new or when the stored
                    // hash differs from the current one.
                    if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        `OrtUtil$$ExternalSyntheticOutline0`.m(compositeKeyHash, composer, compositeKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, modifier, ComposeUiNode.SetModifier)
                    val moreIcon = FrostIcons.more
                    var onOpenMenu = composer.rememberedValue()
                    // Remembered with no keys, so it is built once for this position and keeps the
                    // menuOpen it first captured.
                    if (onOpenMenu == Composer.Empty) {
                        onOpenMenu = ManualTabLambda6(0, menuOpen)
                        composer.updateRememberedValue(onOpenMenu)
                    }
                    FrostIconButton_PfoAEA0(moreIcon, "Trigger actions", onOpenMenu as () -> Unit, null, null, 0.0f,
                            false, composer, 438, 120)
                    // Reading menuOpen.value during composition subscribes this block, so toggling
                    // the state recomposes it with the new expanded flag.
                    val expanded = menuOpen.value as Boolean
                    var onCloseMenu = composer.rememberedValue()
                    if (onCloseMenu == Composer.Empty) {
                        // Same lambda class as the open handler but with tag 21 and its own
                        // remembered slot, so open and close stay distinct objects.
                        onCloseMenu = ManualTabLambda6(21, menuOpen)
                        composer.updateRememberedValue(onCloseMenu)
                    }
                    // The menu body is a composable lambda remembered under a fixed key. It
                    // captures the edit, update and delete callbacks, the rule and menuOpen.
                    FrostMenu(expanded, onCloseMenu as () -> Unit, null,
                            Utils_jvmKt.rememberComposableLambda(1625065150,
                                    KitLambda4(onEdit, rule, onUpdate, onDelete, menuOpen), composer),
                            composer, 3120, 4)
                    // Closes the Box node opened by startReusableNode. Dropping it would leave the
                    // node group unbalanced for the composer.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            1 -> {
                // Casts follow the second secondary constructor's slot layout. more and onDetail
                // are read just before the first callback is built.
                val items = this.captured0 as ArrayList<*>
                val actions = this.captured4 as DropAppActions
                val scope = this.captured7 as CoroutineScope
                val filtered = this.captured5 as State<*>
                val selection = this.captured6 as Set<*>
                val detail = this.captured3 as MutableState<*>
                val composer = p2 as ComposerImpl
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    // Shows the size of the captured list; for example, 7 items gives "7 shown".
                    MenuTitle("${items.size} shown", null, composer, 0)
                    // Keys for the "On" action are items, actions, scope and filtered. onDetail,
                    // more and detail are captured but not keyed, so a change to those alone keeps
                    // the old callback.
                    val onChanged = composer.changedInstance(items) or composer.changedInstance(actions) or
                            composer.changedInstance(scope) or composer.changed(filtered)
                    var onOn = composer.rememberedValue()
                    val onDetail = this.captured2
                    val more = this.captured1
                    if (onChanged || onOn == Composer.Empty) {
                        // The "On" and "Off" callbacks share a class and captures and differ only
                        // in the trailing 0 or 1.
                        onOn = EffectLibraryLambda26(onDetail, items, actions, scope, more, detail, filtered, 0)
                        composer.updateRememberedValue(onOn)
                    }
                    val onItem = MenuItem("On", onOn as () -> Unit, null, FrostIcons.power, null, null, 52)
                    var onCloseOn = composer.rememberedValue()
                    if (onCloseOn == Composer.Empty) {
                        // Each row gets its own remembered KnownToyLambda0(18). Separate slots
                        // keep the positional remember order fixed even though the four instances
                        // are built the same way.
                        onCloseOn = KnownToyLambda0(18)
                        composer.updateRememberedValue(onCloseOn)
                    }
                    MenuRow(onItem, onCloseOn as () -> Unit, null, null, composer, 48, 12)

                    val offChanged = composer.changedInstance(items) or composer.changedInstance(actions) or
                            composer.changedInstance(scope) or composer.changed(filtered)
                    var onOff = composer.rememberedValue()
                    if (offChanged || onOff == Composer.Empty) {
                        // Built from the same inputs as the "On" callback but with trailing
                        // argument 1, so the two rows stay separate instances.
                        onOff = EffectLibraryLambda26(onDetail, items, actions, scope, more, detail, filtered, 1)
                        composer.updateRememberedValue(onOff)
                    }
                    val offItem = MenuItem("Off", onOff as () -> Unit, null, FrostIcons.minus, null, null, 52)
                    var onCloseOff = composer.rememberedValue()
                    if (onCloseOff == Composer.Empty) {
                        onCloseOff = KnownToyLambda0(18)
                        composer.updateRememberedValue(onCloseOff)
                    }
                    MenuRow(offItem, onCloseOff as () -> Unit, null, null, composer, 48, 12)

                    // The controllable actions also capture the selection set, so selection is
                    // added to their keys. A new set instance rebuilds both callbacks.
                    val controllableChanged = composer.changedInstance(items) or composer.changedInstance(actions) or
                            composer.changedInstance(scope) or composer.changed(filtered) or
                            composer.changedInstance(selection)
                    var onControllable = composer.rememberedValue()
                    if (controllableChanged || onControllable == Composer.Empty) {
                        onControllable = EffectLibraryLambda29(onDetail, selection, items, actions, scope, more, detail,
                                filtered, 0)
                        composer.updateRememberedValue(onControllable)
                    }
                    // Both controllable rows use this one gamepad icon; only the label and the
                    // trailing 0 or 1 tell them apart.
                    val gamepad = FrostIcons.gamepad
                    val controllableItem = MenuItem("Controllable", onControllable as () -> Unit, null, gamepad, null,
                            null, 52)
                    var onCloseControllable = composer.rememberedValue()
                    if (onCloseControllable == Composer.Empty) {
                        onCloseControllable = KnownToyLambda0(18)
                        composer.updateRememberedValue(onCloseControllable)
                    }
                    MenuRow(controllableItem, onCloseControllable as () -> Unit, null, null, composer, 48, 12)

                    val notControllableChanged = composer.changedInstance(items) or composer.changedInstance(actions) or
                            composer.changedInstance(scope) or composer.changed(filtered) or
                            composer.changedInstance(selection)
                    var onNotControllable = composer.rememberedValue()
                    if (notControllableChanged || onNotControllable == Composer.Empty) {
                        // Same inputs as the "Controllable" callback with trailing argument 1.
                        onNotControllable = EffectLibraryLambda29(onDetail, selection, items, actions, scope, more,
                                detail, filtered, 1)
                        composer.updateRememberedValue(onNotControllable)
                    }
                    val notControllableItem = MenuItem("Not controllable", onNotControllable as () -> Unit, null,
                            gamepad, null, null, 52)
                    var onCloseNotControllable = composer.rememberedValue()
                    if (onCloseNotControllable == Composer.Empty) {
                        onCloseNotControllable = KnownToyLambda0(18)
                        composer.updateRememberedValue(onCloseNotControllable)
                    }
                    MenuRow(notControllableItem, onCloseNotControllable as () -> Unit, null, null, composer, 48, 12)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            2 -> {
                // Casts follow the third secondary constructor's slot layout. detailUi and onRate
                // are read from slots 1 and 2 where they are used.
                val listing = this.captured0 as MarketListing?
                val vm = this.captured4 as MarketViewModel
                val signedIn = this.captured7 as State<*>
                val showAllReviews = this.captured3 as MutableState<*>
                val username = this.captured5 as State<*>
                val ratingBusy = this.captured6 as MutableState<*>
                val composer = p2 as ComposerImpl
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    // The reviews column appears only for a missing or live listing. Any other
                    // listing opens and closes an empty replace group, so both paths leave exactly
                    // one group.
                    if (listing == null || listing.live) {
                        composer.startReplaceGroup(274925247)
                        // Pads the column 16 on the left and right, with no vertical padding.
                        val modifier = OffsetKt.`padding_VpY3zN4$default`(Modifier, 16f, 0.0f, 2)
                        val measurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                        val compositeKeyHash = composer.compoundKeyHash
                        val localMap = composer.currentCompositionLocalScope()
                        val materialized = Modifier_jvmKt.materializeModifier(composer, modifier)
                        val factory = ComposeUiNode.Constructor
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(factory)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                        if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                            `OrtUtil$$ExternalSyntheticOutline0`.m(compositeKeyHash, composer, compositeKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                        val detailUi = this.captured1
                        // detailUi.value is read again for each field below, so each read sees the
                        // latest state and every read subscribes this block.
                        val reviews = (detailUi.value as MarketViewModel.DetailUi).reviews
                        // Loading wins and shows "Loading…". A null action hides the link when
                        // nothing remains to fetch and the list is either expanded or has at most
                        // 3 reviews. For example, 5 loaded reviews, collapsed, with no more pages
                        // gives "Show more", and 2 reviews with more pages also gives "Show more".
                        val action = if ((detailUi.value as MarketViewModel.DetailUi).reviewsLoading) {
                            "Loading\u2026"
                        } else if (!(detailUi.value as MarketViewModel.DetailUi).reviewsHasMore &&
                                ((showAllReviews.value as Boolean) || reviews.size <= 3)) {
                            null
                        } else {
                            "Show more"
                        }
                        // Keyed on detailUi and vm only. showAllReviews is captured but not keyed,
                        // so swapping that state object alone keeps the old callback.
                        val moreChanged = composer.changed(detailUi) or composer.changedInstance(vm)
                        var onMore = composer.rememberedValue()
                        if (moreChanged || onMore == Composer.Empty) {
                            onMore = DropAppLambda23(21, vm, detailUi, showAllReviews, false)
                            composer.updateRememberedValue(onMore)
                        }
                        SectionLabel("reviews", null, action, onMore as () -> Unit, false, composer, 6, 18)
                        // This group wraps the loop so that a changing number of rows does not
                        // shift the slots of the composables after it.
                        composer.startReplaceGroup(1868776307)
                        // When collapsed, only the first 3 reviews are drawn; take(3) returns
                        // fewer if the list is shorter.
                        for (review in (if (showAllReviews.value as Boolean) reviews else reviews.take(3))) {
                            ReviewRow(review, null, composer, 0)
                        }
                        composer.end(false)
                        if (reviews.isEmpty() && (detailUi.value as MarketViewModel.DetailUi).detail != null) {
                            composer.startReplaceGroup(1868779030)
                            QuietLine("No reviews yet.", null, composer, 6)
                        } else {
                            composer.startReplaceGroup(2081727016)
                        }
                        composer.end(false)
                        // The signed-in user's own review, if any, supplies the current rating.
                        var ownReview: MarketReview? = null
                        // If username is null nothing matches and the rating stays 0. If several
                        // reviews carry the same name, the first one in list order wins.
                        for (review in reviews) {
                            val name = username.value as String?
                            if (name != null && review.username == name) {
                                ownReview = review
                                break
                            }
                        }
                        // With no own review, for example when signed out, the row gets 0.
                        val rating = if (ownReview != null) ownReview.rating else 0
                        val signedInChanged = composer.changed(signedIn)
                        val onRate = this.captured2
                        val rateChanged = signedInChanged or composer.changed(onRate)
                        var onRateClick = composer.rememberedValue()
                        if (rateChanged || onRateClick == Composer.Empty) {
                            // Keyed on signedIn and onRate. ratingBusy is captured too but is not
                            // a key.
                            onRateClick = DropAppLambda23(onRate, signedIn, ratingBusy, 22)
                            composer.updateRememberedValue(onRateClick)
                        }
                        YourRatingRow(rating, onRateClick as () -> Unit, null, composer, 0)
                        // end(true) closes the Column node. The following end(false) closes
                        // replace group 274925247, and the two must stay in this order.
                        composer.end(true)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-82271433)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            3 -> {
                // Casts follow the fourth secondary constructor's slot layout. body and onClose
                // come from slots 1 and 2 further down.
                val sub = this.captured0 as MarketSubmission
                val stars = this.captured3 as ParcelableSnapshotMutableIntState
                val review = this.captured7 as MarketReview?
                val onDelete = this.captured6 as Function1<*, *>
                val onDeleted = this.captured4 as Function0<*>
                val onSubmit = this.captured5 as Function3<*, *, *, *>
                val composer = p2 as ComposerImpl
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    SectionLabel("your rating", null, null, null, false, composer, 6, 30)
                    // Reading intValue during composition subscribes this block, so picking a new
                    // star count recomposes the picker with the new value.
                    val starCount = stars.intValue
                    var onStars = composer.rememberedValue()
                    // Built once with no keys, capturing sub and the stars state it updates
                    // through.
                    if (onStars == Composer.Empty) {
                        onStars = BackdropLambda1(sub, stars, 1)
                        composer.updateRememberedValue(onStars)
                    }
                    // StarPicker takes the count and 48 first and the callback last, unlike the
                    // other calls here, which pass the composer last.
                    StarPicker(starCount, 48, composer, null, onStars as (Int) -> Unit)
                    SectionLabel("what you thought", null, null, null, false, composer, 6, 30)
                    val body = this.captured1
                    val text = body.value as String
                    var onText = composer.rememberedValue()
                    if (onText == Composer.Empty) {
                        // Remembered once with no keys; it captures sub and the body state it
                        // writes text into.
                        onText = MarketDetailSheetsLambda9(sub, body, 0)
                        composer.updateRememberedValue(onText)
                    }
                    FrostTextArea_WH_ejsw(text, onText as (String) -> Unit, null,
                            "Say something about this share (optional)", 0.0f, !sub.busy, composer, 3120, 20)
                    // Length is read from body again, so the counter tracks each edit; for
                    // example, 150 characters shows 150 against 2000.
                    CharCount((body.value as String).length, 2000, composer, 48)
                    val onClose = this.captured2
                    // The footer gets two composable lambdas under fixed keys. The first captures
                    // review, onDelete, onClose, sub and onDeleted; the second captures body,
                    // stars, sub, onClose and onSubmit.
                    SheetFooter(null,
                            Utils_jvmKt.rememberComposableLambda(1048708921,
                                    KitLambda4(review, onDelete, onClose, sub, onDeleted, 3), composer),
                            Utils_jvmKt.rememberComposableLambda(-956781958,
                                    KitLambda4(body, stars, sub, onClose, onSubmit), composer),
                            composer, 432, 1)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            else -> {
                // Casts follow the fifth secondary constructor's slot layout. customPath and
                // onDone come from slots 1 and 2 later.
                val installed = this.captured0 as ArrayList<*>
                val suggested = this.captured3 as ArrayList<*>
                val extra = this.captured4 as ArrayList<*>
                val vm = this.captured7 as SettingsViewModel
                val activeModel = this.captured5 as State<*>
                val downloads = this.captured6 as State<*>
                val composer = p2 as ComposerImpl
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    // Each list section is drawn only when its list is non-empty. Every empty
                    // branch opens group 320628658, so each if/else still yields exactly one group
                    // closed by the end(false) that follows.
                    if (!installed.isEmpty()) {
                        composer.startReplaceGroup(323741864)
                        SectionLabel("Installed", null, null, null, false, composer, 6, 30)
                        // Installed rows capture installed, vm and activeModel.
                        FrostRows(null, false,
                                Utils_jvmKt.rememberComposableLambda(-28376437,
                                        ModelSheetLambda0(installed, vm, activeModel), composer),
                                composer, 384, 3)
                    } else {
                        composer.startReplaceGroup(320628658)
                    }
                    composer.end(false)
                    if (!suggested.isEmpty()) {
                        composer.startReplaceGroup(324725029)
                        SectionLabel("Suggested downloads", null, null, null, false, composer, 6, 30)
                        // Uses the same row-builder class as the installed section, but its
                        // arguments are ordered list, downloads, vm rather than list, vm,
                        // activeModel.
                        FrostRows(null, false,
                                Utils_jvmKt.rememberComposableLambda(1936565314,
                                        ModelSheetLambda0(suggested, downloads, vm), composer),
                                composer, 384, 3)
                    } else {
                        composer.startReplaceGroup(320628658)
                    }
                    composer.end(false)
                    if (!extra.isEmpty()) {
                        composer.startReplaceGroup(326048140)
                        // The extra rows have no section label and pass true as the second
                        // argument, unlike the two sections above.
                        FrostRows(null, true,
                                Utils_jvmKt.rememberComposableLambda(-165888189,
                                        CensorWindowsLambda12(10, extra), composer),
                                composer, 432, 1)
                    } else {
                        composer.startReplaceGroup(320628658)
                    }
                    composer.end(false)
                    // The custom model section is always shown, whatever the three lists hold.
                    SectionLabel("Custom model", null, null, null, false, composer, 6, 30)
                    val customPath = this.captured1
                    val path = customPath.value as String
                    // Remembered once with no keys; it captures the customPath state it writes
                    // into.
                    var onPath = composer.rememberedValue()
                    if (onPath == Composer.Empty) {
                        onPath = ModelSheetLambda3(0, customPath)
                        composer.updateRememberedValue(onPath)
                    }
                    FrostInput_JBxFVLo(path, onPath as (String) -> Unit, null, "path or URL to an .onnx", false,
                            false, 0.0f, null, 0, 0, null, 0.0f, composer, 3120, 0, 4084)
                    // 8 of vertical space between the path field and the note.
                    OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(Modifier, 8f))
                    Note("A custom model uses the input size and threshold on the Visual page.", null,
                            composer, 6, 2)
                    // Only the third footer slot has content, built from tag 18 and the onDone
                    // callback in slot 2.
                    SheetFooter(null, null,
                            Utils_jvmKt.rememberComposableLambda(-628209291,
                                    SequencesTabLambda5(18, this.captured2), composer),
                            composer, 384, 3)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
