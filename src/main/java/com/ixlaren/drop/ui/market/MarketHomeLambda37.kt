/*
 * Supplies composable content for two screens through one Function3 whose classId, fixed by the
 * constructor, picks the branch. One branch shows one of three market tabs chosen by index. The
 * other lays out the import sheet: a header row with cover and counts, an optional description,
 * import-mode rows, pick lists shown only in custom-merge mode, and a footer. Each constructor
 * fills only its own branch's fields and nulls the rest, so invoke casts only the fields of the
 * branch it runs. Both branches skip all emission when the composer reports that the content need
 * not run.
 */
package com.ixlaren.drop.ui.market

import ai.onnxruntime.`OrtUtil$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.internal.throwIllegalArgumentException
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.scroll
import androidx.compose.material3.Text
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.data.ProfileMerge
import com.ixlaren.drop.ui.components.Cover
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.KitLambda4
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SheetFooter
import com.ixlaren.drop.ui.profiles.PickList
import com.ixlaren.drop.ui.profiles.ProfileSheetsLambda0
import com.ixlaren.drop.ui.profiles.ProfilesViewModel
import com.ixlaren.drop.ui.rules.LevelSheetLambda0
import com.ixlaren.drop.ui.rules.SequencesTabLambda5
import com.ixlaren.drop.ui.theme.BackdropLambda1
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostType
import kotlin.math.coverInitials
import kotlin.math.plural

/**
 * Shared composable content. [classId] 0 renders the selected market tab,
 * 1 renders the body of the profile import sheet.
 */
class MarketHomeLambda37 : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Read once per invoke. 0 runs the market branch; every other value, in practice only 1, runs
     * the import sheet.
     */
    val classId: Int
    /**
     * In the market branch this chooses the tab: 0 gives MarketHomeTab, 1 gives MarketEffectsTab
     * and anything else gives MarketBrowseTab. In the import branch it is only handed to the mode
     * rows.
     */
    val index: Int
    /**
     * Fields are typed Any? so one class can hold either branch's values; each branch casts them
     * back before use.
     */
    val model: Any?
    val function: Any?
    val function1: Any?
    val function2: Any?
    val function3: Any?
    val function4: Function0<Unit>?
    val text: Any?
    val subtext: Any?
    val function5: Any?
    val state: MutableState<*>?

    val meta: Any?
    val candidate: Any?
    val list: Any?
    val bundle: Any?
    val state1: Any?
    val state2: Any?
    val state3: Any?

    constructor(
        index: Int,
        model: MarketViewModel,
        function: Function1<Any?, Unit>,
        function1: Function1<Any?, Unit>,
        function2: Function1<Any?, Unit>,
        function3: Function1<Any?, Unit>,
        function4: Function0<Unit>,
        s: String,
        s1: String,
        function5: Function0<Unit>,
        state: MutableState<MarketViewModel.BrowseUi>
    ) {
        // Market branch: stores the tab inputs and nulls every field used only by the import
        // sheet.
        this.classId = 0
        this.index = index
        this.model = model
        this.function = function
        this.function1 = function1
        this.function2 = function2
        this.function3 = function3
        this.function4 = function4
        this.text = s
        this.subtext = s1
        this.function5 = function5
        this.state = state
        this.meta = null
        this.candidate = null
        this.list = null
        this.bundle = null
        this.state1 = null
        this.state2 = null
        this.state3 = null
    }

    /**
     * Import branch: meta, candidate and list feed the header and mode rows. The three set states
     * back the rule, sequence and effect pick lists. function goes to the first footer slot, and
     * function1 goes to the second slot together with the mode and set states.
     */
    constructor(
        meta: ProfileMeta,
        candidate: ProfilesViewModel.ImportCandidate,
        list: List<*>,
        index: Int,
        state: MutableState<ProfilesViewModel.ImportMode>,
        bundle: ProfileBundle,
        state1: MutableState<Set<String>>,
        state2: MutableState<Set<String>>,
        state3: MutableState<Set<String>>,
        function: Function0<Unit>,
        function1: Function2<Any?, Any?, Unit>
    ) {
        this.classId = 1
        this.meta = meta
        this.candidate = candidate
        this.list = list
        this.index = index
        // The import mode shares the state field with the market branch's browse state. state1,
        // state2 and state3 hold the rule, sequence and effect selections in that order.
        this.state = state
        this.bundle = bundle
        this.state1 = state1
        this.state2 = state2
        this.state3 = state3
        // The two callbacks are stored in function4 and function5. invoke reads function4 directly
        // in the footer and reads function5 as function6.
        this.function4 = function
        this.function5 = function1
        this.model = null
        this.function = null
        this.function1 = null
        this.function2 = null
        this.function3 = null
        this.text = null
        this.subtext = null
    }

    /**
     * The composer and the changed flags arrive untyped and are cast; scope is never read.
     */
    override fun invoke(scope: Any?, composerArg: Any?, changedArg: Any?) {
        val composer = composerArg as ComposerImpl
        val i = changedArg as Int
        when {
            classId == 0 -> {
                val model = model as MarketViewModel
                val function = function as Function1<Any?, Unit>
                val function1 = function1 as Function1<Any?, Unit>
                val function2 = function2 as Function1<Any?, Unit>
                val function3 = function3 as Function1<Any?, Unit>
                val function4 = function4 as Function0<Unit>
                val text = text as String
                val subtext = subtext as String
                val function5 = function5 as Function0<Unit>
                val state = state as MutableState<MarketViewModel.BrowseUi>
                // shouldExecute decides from the changed flags whether this content must run. When
                // it returns false, skipToGroupEnd below keeps the previous output and nothing
                // here is recomposed.
                if (composer.shouldExecute((i and 17) != 16, i and 1)) {
                    when (index) {
                        0 -> {
                            // Each tab opens its own replace group with a distinct key, so
                            // changing index swaps the group's content instead of reusing the
                            // previous tab's slots.
                            composer.startReplaceGroup(-1761883785)
                            // Each wrapper is remembered and rebuilt only when a captured input
                            // changes or the slot is still empty. This gives MarketHomeTab the
                            // same instance across recompositions. This first wrapper depends on
                            // model and function1.
                            val changed = composer.changedInstance(model) or composer.changed(function1)
                            var rememberedValue = composer.rememberedValue()
                            if (changed || rememberedValue === Composer.Empty) {
                                rememberedValue = BackdropLambda1(model, function1, 3)
                                composer.updateRememberedValue(rememberedValue)
                            }
                            val rememberedValue2 = rememberedValue as Function1<Any?, Unit>
                            val changed2 = composer.changed(function2)
                            var rememberedValue3 = composer.rememberedValue()
                            if (changed2 || rememberedValue3 === Composer.Empty) {
                                // Wraps function2 as a no-argument action and is rebuilt only when
                                // function2 changes.
                                rememberedValue3 = MarketHomeLambda1(0, function2)
                                composer.updateRememberedValue(rememberedValue3)
                            }
                            val rememberedValue4 = rememberedValue3 as Function0<Unit>
                            // This wrapper captures both function3 and function2, so a change to
                            // either one rebuilds it.
                            val changed3 = composer.changed(function3) or composer.changed(function2)
                            var rememberedValue5 = composer.rememberedValue()
                            if (changed3 || rememberedValue5 === Composer.Empty) {
                                rememberedValue5 = BackdropLambda1(function3, function2, 5)
                                composer.updateRememberedValue(rememberedValue5)
                            }
                            val rememberedValue6 = rememberedValue5 as Function1<Any?, Unit>
                            // function and function4 pass through unwrapped; the three remembered
                            // wrappers fill the other callback parameters.
                            MarketHomeTab(
                                model,
                                function,
                                rememberedValue2,
                                rememberedValue4,
                                rememberedValue6,
                                function4,
                                composer,
                                0
                            )
                            composer.end(false)
                        }
                        1 -> {
                            composer.startReplaceGroup(-1761866534)
                            // supporterOnly is read from the browse state during composition, so a
                            // new value in that state recomposes this tab.
                            MarketEffectsTab(
                                model,
                                text,
                                subtext,
                                function3,
                                state.value.supporterOnly,
                                composer,
                                0
                            )
                            composer.end(false)
                        }
                        else -> {
                            composer.startReplaceGroup(-1761858410)
                            // Any index other than 0 or 1 shows the browse tab, with function and
                            // function5 as its callbacks.
                            MarketBrowseTab(model, function, function5, composer, 0)
                            composer.end(false)
                        }
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return
            }
            else -> {
                val meta = meta as ProfileMeta
                val candidate = candidate as ProfilesViewModel.ImportCandidate
                val list = list as List<*>
                val bundle = bundle as ProfileBundle
                // The locals are renamed: state, state1 and state2 are the rule, sequence and
                // effect selections, state3 is the import mode, and function6 is the second stored
                // callback.
                val state = this.state1 as MutableState<Set<String>>
                val state1 = this.state2 as MutableState<Set<String>>
                val state2 = this.state3 as MutableState<Set<String>>
                val state3 = this.state as MutableState<ProfilesViewModel.ImportMode>
                val function6 = this.function5 as Function2<Any?, Any?, Unit>
                // The same start alignment is used for the title column and for the pick-list
                // column.
                val horizontal = Alignment.Start
                if (composer.shouldExecute((i and 17) != 16, i and 1)) {
                    val companion = Modifier

                    // Header row: cover followed by the title column.
                    val modifier = companion.fillMaxWidth(1.0f)
                    // Header row: children spaced 12 dp apart and centred vertically.
                    val policy1 = rowMeasurePolicy(
                        Arrangement.spacedBy(12.dp),
                        Alignment.CenterVertically,
                        composer,
                        54
                    )
                    val compoundKeyHash = composer.compoundKeyHash
                    val map = composer.currentCompositionLocalScope()
                    val modifier1 = composer.materializeModifier(modifier)
                    val constructor = ComposeUiNode.Constructor
                    // The row node is created on first composition and reused afterwards. Its
                    // measure policy, composition locals, key hash and modifier are then written
                    // in that order.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, policy1, setMeasurePolicy)
                    val setCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, map, setCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only while inserting or when the stored value
                    // differs from the current compoundKeyHash.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        `OrtUtil$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    AnchoredGroupPath.set_impl(composer, modifier1, setModifier)
                    // The cover shows initials derived from the same display title used as the
                    // heading text.
                    Cover(
                        coverInitials(meta.displayTitle()),
                        meta.displayTitle(),
                        null,
                        CoverSize.S,
                        null,
                        null,
                        null,
                        composer,
                        3072,
                        116
                    )

                    // Title column taking the remaining width.
                    if (!(1.0f > 0.0)) {
                        throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    val element = LayoutWeightElement(1.0f, true)
                    val policy2 = columnMeasurePolicy(Arrangement.Top, horizontal, composer, 0)
                    val compoundKeyHash1 = composer.compoundKeyHash
                    val map1 = composer.currentCompositionLocalScope()
                    val modifier2 = composer.materializeModifier(element)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, policy2, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, map1, setCompositionLocals)
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash1) {
                        `OrtUtil$$ExternalSyntheticOutline0`.m(compoundKeyHash1, composer, compoundKeyHash1, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, modifier2, setModifier)
                    val display: TextStyle = FrostType.display
                    Text(
                        meta.displayTitle(),
                        null,
                        DropColors.Tx,
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        FrostSans.styles.heading,
                        composer,
                        384,
                        0,
                        65530
                    )
                    // Subtitle pieces are joined with middle dots: the creator, or "you" when the
                    // creator is empty, then the version, then the count summary built below.
                    val string = "by " +
                        meta.creator.ifEmpty { "you" } +
                        " \u00B7 v" +
                        meta.version +
                        " \u00B7 " +
                        run {
                            // The counts come from candidate.bundle.profile, not from the bundle
                            // field used by the pick lists.
                            val profile = candidate.bundle.profile as Profile
                            val levels = profile.levels
                            val size = levels.size
                            var iSum = 0
                            for (index1 in levels.indices) {
                                iSum += (levels[index1] as Level).rules.size
                            }
                            // The rule count sums rules across all levels and adds the manual
                            // effects. For example, two levels with 3 and 2 rules plus 1 manual
                            // effect give 6.
                            val count = iSum + profile.manualEffects.size
                            val size2 = profile.effectSets.size
                            buildList {
                                add(plural(size, "level"))
                                add(plural(count, "rule"))
                                // The level and rule parts always appear, even at zero; the
                                // sequence part appears only when at least one effect set exists.
                                if (size2 > 0) add(plural(size2, "sequence", "sequences"))
                            }.joinToString(" \u00B7 ")
                        }
                    val display1: TextStyle = FrostType.display
                    Text(
                        string,
                        null,
                        DropColors.Mut,
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        FrostSans.styles.note,
                        composer,
                        384,
                        0,
                        65530
                    )
                    // The first end closes the title column node and the second closes the header
                    // row node; each matches one earlier startReusableNode.
                    composer.end(true)
                    composer.end(true)

                    // Both branches open a replace group, so the slot structure stays aligned
                    // whether or not a description exists. The empty branch opens a group with
                    // nothing in it, which is closed after the if.
                    if (meta.description.isEmpty()) {
                        composer.startReplaceGroup(-609241583)
                    } else {
                        composer.startReplaceGroup(-598429527)
                        Spacer(composer, companion.height(8.dp))
                        Text(
                            meta.description,
                            null,
                            DropColors.Mut,
                            0L,
                            0L,
                            null,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            0,
                            FrostSans.styles.body,
                            composer,
                            384,
                            0,
                            65530
                        )
                    }
                    composer.end(false)
                    // A fixed 4 dp gap separates the header or description from the mode rows.
                    Spacer(composer, companion.height(4.dp))
                    // The rows content is kept by rememberComposableLambda under a fixed key. It
                    // captures the list, the candidate, the index and the mode state that also
                    // decides below whether the pick lists appear.
                    FrostRows(
                        null,
                        false,
                        rememberComposableLambda(
                            -1625775343,
                            ProfileSheetsLambda0(list, candidate, index, state3),
                            composer
                        ),
                        composer,
                        384,
                        3
                    )
                    Spacer(composer, companion.height(8.dp))
                    Note(
                        "Merge into current profile adds its levels after yours. Custom merge lets you pick rules, sequences and effects.",
                        null,
                        composer,
                        0,
                        2
                    )
                    // The pick lists render only in CustomMerge mode. Every other mode opens an
                    // empty group under the same key used for the empty-description case.
                    if (state3.value == ProfilesViewModel.ImportMode.CustomMerge) {
                        composer.startReplaceGroup(-596933033)
                        Spacer(composer, companion.height(8.dp))

                        // Scrollable column with the three pick lists.
                        val modifier3 = companion
                            .heightIn(max = 260.dp)
                            .scroll(rememberScrollState(composer), true)
                        val policy3 = columnMeasurePolicy(Arrangement.Top, horizontal, composer, 0)
                        val compoundKeyHash2 = composer.compoundKeyHash
                        val map2 = composer.currentCompositionLocalScope()
                        val modifier4 = composer.materializeModifier(modifier3)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, policy3, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, map2, setCompositionLocals)
                        if (composer.inserting || composer.rememberedValue() != compoundKeyHash2) {
                            `OrtUtil$$ExternalSyntheticOutline0`.m(compoundKeyHash2, composer, compoundKeyHash2, setCompositeKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, modifier4, setModifier)

                        // The choices come from ProfileMerge for the imported bundle, and the
                        // current selection is the set held in the rules state.
                        val ruleChoices = ProfileMerge.ruleChoices(bundle)
                        val ruleValue = state.value
                        // This handler is created only when the slot is empty and is never
                        // rebuilt, so it keeps the rules state object captured at first
                        // composition.
                        var onRules = composer.rememberedValue()
                        if (onRules === Composer.Empty) {
                            onRules = LevelSheetLambda0(7, state)
                            composer.updateRememberedValue(onRules)
                        }
                        PickList(
                            "rules",
                            ruleChoices,
                            ruleValue,
                            onRules as Function1<Any?, Unit>,
                            composer,
                            3078
                        )
                        // The sequences list follows the same pattern, backed by the second
                        // selection state.
                        val sequenceChoices = ProfileMerge.sequenceChoices(bundle)
                        val sequenceValue = state1.value
                        var onSequences = composer.rememberedValue()
                        if (onSequences === Composer.Empty) {
                            onSequences = LevelSheetLambda0(9, state1)
                            composer.updateRememberedValue(onSequences)
                        }
                        PickList(
                            "sequences",
                            sequenceChoices,
                            sequenceValue,
                            onSequences as Function1<Any?, Unit>,
                            composer,
                            3078
                        )
                        // The effects list follows the same pattern, backed by the third selection
                        // state.
                        val effectChoices = ProfileMerge.effectChoices(bundle)
                        val effectValue = state2.value
                        var onEffects = composer.rememberedValue()
                        if (onEffects === Composer.Empty) {
                            onEffects = LevelSheetLambda0(10, state2)
                            composer.updateRememberedValue(onEffects)
                        }
                        PickList(
                            "effects",
                            effectChoices,
                            effectValue,
                            onEffects as Function1<Any?, Unit>,
                            composer,
                            3078
                        )
                        // Closes the scrollable pick-list column node.
                        composer.end(true)
                    } else {
                        composer.startReplaceGroup(-609241583)
                    }
                    // Closes whichever replace group the mode check opened, whether the filled one
                    // or the empty one.
                    composer.end(false)
                    // The footer receives two remembered composable slots. The first wraps the
                    // stored function; the second wraps function6 with the mode and all three
                    // selection states.
                    SheetFooter(
                        null,
                        rememberComposableLambda(
                            1742044919,
                            SequencesTabLambda5(11, function4),
                            composer
                        ),
                        rememberComposableLambda(
                            -1403090090,
                            KitLambda4(function6, state3, state, state1, state2),
                            composer
                        ),
                        composer,
                        432,
                        1
                    )
                } else {
                    // Skipping leaves the previously emitted sheet in place without reading any
                    // state.
                    composer.skipToGroupEnd()
                }
                return
            }
        }
    }
}
