/*
 * Renders the body of a FlowRow in one of two ways chosen by classId. With id 0 it lays out one
 * clickable cell per SwatchPalette entry, each holding a ringed color square, and clicking a cell
 * passes that entry as a HexColor to onPick through a remembered KitLambda0. Otherwise it shows a
 * small text input framed by two PickDescription labels, and onPick receives the typed string
 * directly. Both branches skip their work when the changed flags report nothing new.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.ui.onboarding.PickDescription
import com.ixlaren.drop.ui.rules.RulesHomeLambda3
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostSize

/** FlowRow content: the color swatch grid (class id 0) or the screen-text input row. */
class KitLambda13(
    private val classId: Int,
    private val text: String,
    private val onPick: ((HexColor?) -> Unit),
) : (FlowRowScope, Composer, Int) -> Unit {

    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
                // The masked bits equal 16 only when no argument changed, in which case
                // shouldExecute may let the composer skip the whole grid.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    for (s in SwatchPalette) {
                        // Selection compares case-insensitively, so text "#FFAA00" marks an entry
                        // "#ffaa00" as selected.
                        val sel: Boolean = text.equals(s, ignoreCase = true)
                        // The remembered click handler is rebuilt whenever onPick or the swatch
                        // string changes, so a cell never keeps a stale callback or reports the
                        // wrong color.
                        val invalid = composer.changed(onPick) or composer.changed(s)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            onClick = KitLambda0(0, s, onPick as (Any?) -> Unit)
                            composer.updateRememberedValue(onClick)
                        }
                        val cellModifier = Modifier
                            .size(FrostSize.touch)
                            .clickable(
                                role = Role.Button,
                                onClick = onClick as () -> Unit,
                            )
                        // Box(cellModifier, contentAlignment = Alignment.Center) around the swatch, written out
                        val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                        // The key hash and composition locals are read before the node starts so
                        // they can be set on it below.
                        val compoundKeyHash = composer.compoundKeyHash
                        val localMap = composer.currentCompositionLocalMap
                        val materialized = composer.materializeModifier(cellModifier)
                        // Opens a layout node that is created on first insertion and reused on
                        // recomposition; the four setters below must run between this call and
                        // endNode.
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(ComposeUiNode.Constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                        Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                        Updater<ComposeUiNode>(composer).set(compoundKeyHash, ComposeUiNode.SetCompositeKeyHash)
                        Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
                        val sh = FrostRadius.Rs
                        // An unparseable swatch string yields a null argb, which falls back to
                        // color 0. The selected swatch gets the accent ring at 2dp, the others a
                        // 1dp ring.
                        Box(
                            insetRing(
                                Modifier
                                    .size(26.dp)
                                    .clip(sh)
                                    .background(Color(HexColor(s).argb() ?: 0)),
                                if (sel) {
                                    DropColors.Acc
                                } else {
                                    Color(0x1FFFFFFF)
                                },
                                sh,
                                if (sel) {
                                    2.dp
                                } else {
                                    1.dp
                                },
                            ),
                            composer,
                            0,
                        )
                        // Must pair with startReusableNode for every cell so each Box nests inside
                        // its own node.
                        composer.endNode()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    PickDescription("SLEEP flashes when you see", composer, 6)
                    // The semantics block is remembered with no keys, so it is built once and kept
                    // across recompositions.
                    var semanticsBlock = composer.rememberedValue()
                    if (semanticsBlock === Composer.Empty) {
                        semanticsBlock = RulesHomeLambda3(5)
                        composer.updateRememberedValue(semanticsBlock)
                    }
                    // onPick is cast to a string callback here, so in this branch the caller
                    // receives the raw input text rather than a HexColor.
                    FrostInput(
                        text,
                        onPick as ((String) -> Unit),
                        Modifier
                            .width(110.dp)
                            .semantics(false, semanticsBlock as SemanticsPropertyReceiver.() -> Unit),
                        "SLEEP",
                        false,
                        false,
                        FrostSize.inputSmall,
                        FrostSans.styles.small,
                        0,
                        0,
                        null,
                        0.0f,
                        composer,
                        1575936,
                        0,
                        3888,
                    )
                    PickDescription("on screen", composer, 6)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
