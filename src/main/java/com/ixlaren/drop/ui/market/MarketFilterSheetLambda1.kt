/*
 * Draws the body of the market filter sheet inside a parent column: a weighted, vertically
 * scrolling column of filter controls, followed by a footer below it. Whenever the body runs, the
 * column holds the "showing" selector and the Supporter only row. When mode is not 1, it also
 * holds sort choices, tag chips with an optional free-text tag field and suggestions, a "using
 * effect" chip group when there is something to show, and a Creators only row. Controls read
 * browseState, tagCounts, usedEffects and tagInput, and pass changes to the model or to the
 * supplied callbacks. Layout nodes and replace groups are opened and closed in matched pairs, so
 * every branch must end the groups it starts.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.effects.EffectRenderersLambda1
import com.ixlaren.drop.market.TagCount
import com.ixlaren.drop.market.normalizeTag
import com.ixlaren.drop.ui.DropAppLambda2
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.KitLambda4
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.SheetFooter
import com.ixlaren.drop.ui.home.HomeScreenLambda9
import com.ixlaren.drop.ui.profiles.ProfileSheetsLambda0
import com.ixlaren.drop.ui.profiles.ProfileSheetsLambda13
import com.ixlaren.drop.ui.rules.setups.SetupFormsLambda2
import com.ixlaren.drop.ui.theme.BackdropLambda1

// Content of the market filter sheet: scrolling filter column followed by the footer.
class MarketFilterSheetLambda1(
    val showingIndex: Int,
    val onKindSelect: Function2<*, *, *>,
    val mode: Int,
    val sortOptions: List<Pair<Any?, String>>,
    val model: MarketViewModel,
    val browseState: MutableState<MarketViewModel.BrowseUi>,
    val tagCounts: State<List<TagCount>>,
    val tagInput: MutableState<String?>,
    val usedEffects: State<List<*>>,
    val onEffectPick: Function1<*, *>,
    val effectInfo: State<*>,
    val onDone: Function0<*>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Remembered values come back as Any?, so the callbacks read from the composer are cast to
     * function types here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        var dirty = changed
        // When the caller gave no stability bits for the scope, the scope is compared itself.
        // Changed records 4 and unchanged records 2.
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // For example, with changed = 16 and an unchanged scope, dirty becomes 18 and 18 and 0x13
        // is 18. The first argument is then false, and with bit 1 clear the whole body is skipped
        // at the else branch.
        if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
            // weight(1f) makes this column take the height left over in the parent column, so the
            // footer added after endNode stays visible below the scrolling filters.
            val columnModifier = with(scope) { Modifier.weight(1f) }
                .verticalScroll(rememberScrollState(0, composer, 0, 1))
            // The column node is built by hand. Start or reuse the node, set its measure policy,
            // locals, key hash and modifier, and emit everything up to the endNode call as its
            // children.
            val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            val compoundKeyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            val materialized = composer.materializeModifier(columnModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(ComposeUiNode.Constructor)
            } else {
                composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is applied only on first insertion or when it differs from the
            // remembered one, which avoids rewriting the node on every recomposition.
            if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                composer.updateRememberedValue(compoundKeyHash)
                composer.apply(compoundKeyHash, setCompositeKeyHash)
            }
            Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
            SectionLabel("showing", null, null, null, false, composer, 6, 30)
            // The label order defines the meaning of showingIndex: 0 is All, 1 is Effects, 2 is
            // Profiles and 3 is Sequences.
            val kinds = listOf("All", "Effects", "Profiles", "Sequences")
            val changedSelect = composer.changed(onKindSelect)
            var onSegSelect = composer.rememberedValue()
            // The wrapper around onKindSelect is rebuilt only on first composition or when
            // onKindSelect changes, so Seg sees the same callback instance across recompositions.
            if (changedSelect || onSegSelect === Composer.Empty) {
                onSegSelect = SetupFormsLambda2(onKindSelect, 3)
                composer.updateRememberedValue(onSegSelect)
            }
            Seg(kinds, showingIndex, onSegSelect as (Int) -> Unit, null, false, true, false, null, composer, 196614, 216)
            // The sort, tag and effect sections exist only when mode is not 1. Each branch opens
            // one replace group, and both are closed by the shared endReplaceGroup after the else.
            if (mode != 1) {
                composer.startReplaceGroup(1473940755)
                SectionLabel("sort by", null, null, null, false, composer, 6, 30)
                val sortLabels = sortOptions.map { it.second }
                // The selected segment is the first option whose key equals the current sort. For
                // example, with options [(A, "new"), (B, "top")] and sort B the index is 1. An
                // unmatched sort gives -1, which falls back to 0, so the first label is
                // highlighted.
                var sortIndex = sortOptions.indexOfFirst { it.first == browseState.value.sort }
                if (sortIndex < 0) {
                    sortIndex = 0
                }
                // changedInstance compares by identity, so the sort callback is rebuilt only when
                // a different model or options list is passed in.
                val changedSort = composer.changedInstance(model) or composer.changedInstance(sortOptions)
                var onSortSelect = composer.rememberedValue()
                if (changedSort || onSortSelect === Composer.Empty) {
                    onSortSelect = BackdropLambda1(model, sortOptions, 2)
                    composer.updateRememberedValue(onSortSelect)
                }
                Seg(sortLabels, sortIndex, onSortSelect as (Int) -> Unit, null, false, true, false, null, composer, 196608, 216)
                SectionLabel("tags", null, null, null, false, composer, 6, 30)
                // Tag names are recomputed from tagCounts on each run. They feed both the chip row
                // and the suggestion filter below.
                val tagNames = tagCounts.value.map { it.name }
                val spacing = 6.dp
                FlowRow(
                    null,
                    Arrangement.spacedBy(spacing),
                    Arrangement.spacedBy(spacing),
                    null,
                    0,
                    0,
                    rememberComposableLambda(
                        1155915652,
                        true,
                        HomeScreenLambda9(tagNames, browseState, model, tagInput, 8),
                        composer,
                        54
                    ),
                    composer,
                    1573296,
                    57
                )
                // A null tagInput hides the free-text field entirely. Any non-null value,
                // including an empty string, shows it.
                val typed = tagInput.value
                if (typed == null) {
                    // The empty group keeps the slot structure the same shape in both branches.
                    composer.startReplaceGroup(1474945278)
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(1474945279)
                    // The same 8dp is used for the spacer above the row and for the gap between
                    // the field and the button.
                    val rowGap = 8.dp
                    Spacer(Modifier.height(rowGap), composer, 0)
                    // Row holding the free-text tag field and its "Add" button
                    val rowPolicy = rowMeasurePolicy(
                        Arrangement.spacedBy(rowGap),
                        Alignment.CenterVertically,
                        composer,
                        54
                    )
                    // A second hand-built node follows the same sequence as the column above. Here
                    // it is a Row whose children are the input and the Add button, closed by the
                    // endNode call after the button.
                    val rowKeyHash = composer.compoundKeyHash
                    val rowLocalMap = composer.currentCompositionLocalMap
                    val rowModifier = composer.materializeModifier(Modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(ComposeUiNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(rowLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setRowKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                        composer.updateRememberedValue(rowKeyHash)
                        composer.apply(rowKeyHash, setRowKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(rowModifier, ComposeUiNode.SetModifier)
                    // This callback is remembered with no key check, so the instance created on
                    // first composition is reused for as long as this group stays in composition.
                    var onTyped = composer.rememberedValue()
                    if (onTyped === Composer.Empty) {
                        onTyped = DropAppLambda2(22, tagInput)
                        composer.updateRememberedValue(onTyped)
                    }
                    // The weight must be positive; with the constant 1f this check always passes.
                    require(1f > 0.0) { "invalid weight; must be greater than zero" }
                    // The weight element with fill set lets the field stretch across the row width
                    // left over after the Add button.
                    FrostInput(
                        typed,
                        onTyped as (String) -> Unit,
                        LayoutWeightElement(1f, true),
                        "other tag",
                        false,
                        false,
                        0f,
                        null,
                        0,
                        0,
                        null,
                        0f,
                        composer,
                        3120,
                        0,
                        4080
                    )
                    // The Add callback captures the typed text, so it is rebuilt whenever the text
                    // changes by equality or the model instance changes. Its text-first
                    // constructor normalizes before toggling and then sets the input to "", which
                    // keeps the field open.
                    val changedAdd = composer.changed(typed) or composer.changedInstance(model)
                    var onAdd = composer.rememberedValue()
                    if (changedAdd || onAdd === Composer.Empty) {
                        onAdd = MarketFilterSheetLambda8(typed, model, tagInput)
                        composer.updateRememberedValue(onAdd)
                    }
                    // The Add button is given whether the typed text normalizes to a tag. The
                    // callback likewise toggles only a non-null normalized tag.
                    FrostButton(
                        "Add",
                        onAdd as () -> Unit,
                        null,
                        null,
                        null,
                        null,
                        false,
                        normalizeTag(typed) != null,
                        composer,
                        6,
                        124
                    )
                    // This closes the Row, so the suggestions below become siblings in the
                    // scrolling column.
                    composer.endNode()
                    // Known tags not yet selected that match the typed text
                    val suggestions = ArrayList<String>()
                    // Suggestions are known tags that are not already selected and contain the
                    // trimmed text, ignoring case. For example, " Neo " matches "neon". Blank text
                    // trims to "", which every name contains, so all unselected tags are
                    // suggested.
                    for (name in tagNames) {
                        if (!browseState.value.tags.contains(name) && name.contains(typed.trim(), ignoreCase = true)) {
                            suggestions.add(name)
                        }
                    }
                    // Either branch opens one group. The first endReplaceGroup closes it, and the
                    // second closes the group opened for non-null input.
                    if (!suggestions.isEmpty()) {
                        composer.startReplaceGroup(619053423)
                        Spacer(Modifier.height(spacing), composer, 0)
                        FlowRow(
                            null,
                            Arrangement.spacedBy(spacing),
                            Arrangement.spacedBy(spacing),
                            null,
                            0,
                            0,
                            rememberComposableLambda(
                                804001479,
                                true,
                                EffectRenderersLambda1(suggestions, model, tagInput, 9),
                                composer,
                                54
                            ),
                            composer,
                            1573296,
                            57
                        )
                    } else {
                        composer.startReplaceGroup(612913563)
                    }
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }
                // The effect section shows when effects are in use or any fx are selected, so a
                // selected fx stays visible and removable even when usedEffects is empty.
                if (usedEffects.value.isEmpty() && browseState.value.fx.isEmpty()) {
                    composer.startReplaceGroup(1469851390)
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(1476797374)
                    SectionLabel("using effect", null, null, null, false, composer, 6, 30)
                    FlowRow(
                        null,
                        Arrangement.spacedBy(spacing),
                        Arrangement.spacedBy(spacing),
                        null,
                        0,
                        0,
                        rememberComposableLambda(
                            -1256670711,
                            true,
                            KitLambda4(browseState, usedEffects, onEffectPick, model, effectInfo),
                            composer,
                            54
                        ),
                        composer,
                        1573296,
                        57
                    )
                    composer.endReplaceGroup()
                }
            } else {
                composer.startReplaceGroup(1469851390)
            }
            composer.endReplaceGroup()
            Spacer(Modifier.height(10.dp), composer, 0)
            // The supporter row is shown in every mode. Its trailing content is the kind-0
            // checkbox lambda, which is bound to supporterOnly.
            FrostRow(
                "Supporter only",
                null,
                "needs a supporter account",
                null,
                false,
                null,
                null,
                false,
                null,
                rememberComposableLambda(
                    -473525704,
                    true,
                    MarketFilterSheetLambda11(model, browseState, 0),
                    composer,
                    54
                ),
                false,
                true,
                false,
                false,
                composer,
                805306758,
                48,
                13818
            )
            // The creators row is shown only when mode is not 1. Kind 2 falls to the creatorsOnly
            // branch of the checkbox lambda, and that toggle also relaunches browsing.
            if (mode != 1) {
                composer.startReplaceGroup(1478334974)
                FrostRow(
                    "Creators only",
                    null,
                    "only shares by verified creators",
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    rememberComposableLambda(
                        1387435430,
                        true,
                        MarketFilterSheetLambda11(model, browseState, 2),
                        composer,
                        54
                    ),
                    false,
                    false,
                    false,
                    false,
                    composer,
                    805306758,
                    0,
                    15866
                )
            } else {
                composer.startReplaceGroup(1469851390)
            }
            composer.endReplaceGroup()
            // This closes the scrolling column, so SheetFooter is placed in the parent column
            // beneath it.
            composer.endNode()
            SheetFooter(
                null,
                rememberComposableLambda(
                    141407956,
                    true,
                    ProfileSheetsLambda13(mode, 1, model),
                    composer,
                    54
                ),
                rememberComposableLambda(
                    1304989141,
                    true,
                    ProfileSheetsLambda0(mode, browseState, onDone, onKindSelect),
                    composer,
                    54
                ),
                composer,
                432,
                1
            )
        } else {
            // When nothing relevant changed, the previously emitted content is kept as is.
            composer.skipToGroupEnd()
        }
    }
}
