/*
 * Redraws one of two pieces of UI when Compose restarts this lambda. Kind 0 calls ManualRow again
 * with the rule, state, maps, gate and callbacks it captured. Kind 1 emits a confirm card
 * directly: a column holding a row with an optional icon and a title, then the body text, an
 * optional note and a SheetFooter. The footer's primary button is always built, while its
 * secondary button is built only for a non-empty label. Layout nodes open and close in strict
 * nesting, and each optional piece sits in its own replace group.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.effects.EffectRenderersLambda1
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SheetFooter
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostType

// Kind 0 recomposes a ManualRow; kind 1 draws a confirm card: icon + title row,
// body text, optional note and a footer with an optional secondary button.
class ManualTabSyntheticLambda3 private constructor(
    val kind: Int,
    val first: Any?,
    val flag: Boolean,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val seventh: Any?,
    val thirdAction: Function0<*>
) : (Composer, Int) -> Unit {

    /**
     * Kind 1 stores destructive in flag, onSecondary in firstAction, onDismiss in secondAction and
     * onPrimary in thirdAction, and the card reads them back from there.
     */
    constructor(
        modifier: Modifier, body: AnnotatedString, note: String?, secondaryLabel: String,
        icon: ImageVector?, destructive: Boolean, title: String, onSecondary: Function0<*>,
        onDismiss: Function0<*>, primaryLabel: String, onPrimary: Function0<*>
    ) : this(
        1, modifier, destructive, body, note, secondaryLabel, icon, title,
        onSecondary, onDismiss, primaryLabel, onPrimary
    )

    /**
     * Kind 0 keeps its arguments in the order ManualRow takes them, with active in flag and onRule
     * in seventh.
     */
    constructor(
        rule: Rule, active: Boolean, settings: SettingsRepository.Settings, idSet: Set<*>,
        firstMap: Map<*, *>, secondMap: Map<*, *>, gate: FireGate, onFirst: Function0<*>,
        onSecond: Function0<*>, onRule: Function1<*, *>, onThird: Function0<*>
    ) : this(
        0, rule, active, settings, idSet, firstMap, secondMap, gate,
        onFirst, onSecond, onRule, onThird
    )

    /**
     * Kind 0 passes updateChangedFlags(1) rather than the caller's changed value. Kind 1 uses
     * changed only to decide whether it may skip.
     */
    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                ManualRow(
                    first as Rule,
                    flag,
                    second as SettingsRepository.Settings,
                    third as Set<*>,
                    fourth as Map<*, *>,
                    fifth as Map<*, *>,
                    sixth as FireGate,
                    firstAction,
                    secondAction,
                    seventh as Function1<*, *>,
                    thirdAction,
                    composer,
                    updateChangedFlags(1)
                )
            }
            else -> {
                // These casts undo the kind 1 field layout. note and icon are the only nullable
                // values, and each decides whether its piece is drawn.
                val modifier = first as Modifier
                val body = second as AnnotatedString
                val note = third as String?
                val secondaryLabel = fourth as String
                val icon = fifth as ImageVector?
                val title = sixth as String
                val primaryLabel = seventh as String
                // A changed value of 2 reports nothing changed, so the composer may skip and keep
                // the previous card. Values such as 0 or 1 make the body run.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Clipping to FrostRadius.Rl before applying the background keeps the
                    // SurfaceRaised fill inside the clip shape.
                    val framed = modifier
                        .fillMaxWidth(1.0f)
                        .clip(FrostRadius.Rl)
                        .background(DropColors.SurfaceRaised, RectangleShape)
                    val size = 16.dp
                    // padding(18.dp, 16.dp) gives 18 dp on the left and right and 16 dp on the top
                    // and bottom. The same 16 dp also sizes the icon.
                    val padded = framed.padding(18.dp, size)

                    // Column node
                    val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    val columnHash = composer.compoundKeyHash
                    val columnLocals = composer.currentCompositionLocalMap
                    val columnModifier = composer.materializeModifier(padded)
                    val constructor = ComposeUiNode.Constructor
                    // A node is created only while inserting. On recomposition useNode reuses the
                    // existing node, and the updaters below refresh its properties.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    Updater<ComposeUiNode>(composer).set(columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater<ComposeUiNode>(composer).set(columnLocals, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is applied only on first insert or when it differs from the
                    // remembered value.
                    if (composer.inserting || composer.rememberedValue() != columnHash) {
                        composer.updateRememberedValue(columnHash)
                        composer.apply(columnHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    Updater<ComposeUiNode>(composer).set(columnModifier, setModifier)

                    // Row node: icon + title
                    val rowPolicy = rowMeasurePolicy(
                        Arrangement.spacedBy(10.dp), Alignment.CenterVertically, composer, 54
                    )
                    val rowHash = composer.compoundKeyHash
                    val rowLocals = composer.currentCompositionLocalMap
                    val rowModifier = composer.materializeModifier(Modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(rowPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(rowLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != rowHash) {
                        composer.updateRememberedValue(rowHash)
                        composer.apply(rowHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(rowModifier, setModifier)
                    val destructive = flag
                    // The icon is tinted Err on a destructive card and AccHi otherwise. Both
                    // branches open a replace group under different keys, so adding or removing
                    // the icon replaces that group instead of shifting the slots after it.
                    if (icon != null) {
                        composer.startReplaceGroup(-644853070)
                        Icon(
                            icon, null, Modifier.size(size),
                            if (destructive) DropColors.Err else DropColors.AccHi, composer, 432, 0
                        )
                    } else {
                        composer.startReplaceGroup(-652390379)
                    }
                    composer.endReplaceGroup()
                    val display = FrostType.display
                    val heading = FrostSans.styles.heading
                    // The title is emitted before the row's endNode, so it becomes the row's child
                    // next to any icon.
                    Text(
                        title, null, DropColors.Tx, 0L, 0L, null, null, 0L, 0, false, 0, 0, heading,
                        composer, 384, 0, 65530
                    )
                    // Closes the row. Everything emitted after this goes directly into the column.
                    composer.endNode()

                    val gap = 8.dp
                    // An 8 dp gap separates the title row from the body, and the same gap precedes
                    // the note.
                    Spacer(composer, Modifier.height(gap))
                    val bodyStyle = FrostSans.styles.body
                    Text(
                        body, null, DropColors.Mut, 0L, 0L, 0L, 0, false, 0, 0, null, null, bodyStyle,
                        composer, 384, 0, 131066
                    )
                    var secondary: ComposableLambda? = null
                    // Any non-null note, even an empty string, gets a spacer and a Note. A null
                    // note emits nothing but still opens a group that matches the endReplaceGroup
                    // below.
                    if (note != null) {
                        composer.startReplaceGroup(1208718913)
                        Spacer(composer, Modifier.height(gap))
                        Note(note, null, composer, 0, 2)
                    } else {
                        composer.startReplaceGroup(1200695865)
                    }
                    composer.endReplaceGroup()
                    // An empty secondary label means the footer shows no secondary button.
                    val length = secondaryLabel.length
                    // onDismiss goes into both the secondary and the primary button lambdas,
                    // alongside each button's own action.
                    val dismiss = secondAction
                    if (length == 0) {
                        composer.startReplaceGroup(1208882964)
                    } else {
                        composer.startReplaceGroup(1208902030)
                        // rememberComposableLambda keeps one lambda instance under this key across
                        // recompositions and updates it with the current label and actions.
                        secondary = rememberComposableLambda(
                            -1783155413,
                            EffectRenderersLambda1(secondaryLabel, firstAction, dismiss, 2),
                            composer
                        )
                    }
                    composer.endReplaceGroup()
                    // SheetFooter gets null for its first slot, the possibly null secondary
                    // button, and a primary button built from primaryLabel, onPrimary, onDismiss
                    // and destructive.
                    SheetFooter(
                        null,
                        secondary,
                        rememberComposableLambda(
                            -614735442,
                            DoStepEditorLambda49(primaryLabel, thirdAction, dismiss, destructive),
                            composer
                        ),
                        composer,
                        384,
                        1
                    )
                    // Closes the card's column, which balances the first startReusableNode.
                    composer.endNode()
                } else {
                    // Skipping leaves the card emitted by the previous run in place.
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
