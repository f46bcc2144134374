package com.ixlaren.drop.ui.onboarding

import ai.onnxruntime.`OrtUtil$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.FormatKt
import com.ixlaren.drop.ui.components.StatusTone

/**
 * One class serves several bodies, and classId picks the branch. Each constructor fixes the id,
 * except the four-argument form, which takes classId from its caller; marker only tells that
 * overload apart.
 */
class SetupPagesLambda6 private constructor(
    private val classId: Int,
    private val granted: Boolean,
    private val onOpen: Function0<Unit>,
) : Function2<Composer, Int, Unit> {

    // "Link" button, enabled while not granted.
    constructor(onOpen: Function0<Unit>, granted: Boolean) : this(3, granted, onOpen)

    /**
     * Always builds classId 2, the branch that re-runs GrantControl with updated flags.
     */
    constructor(granted: Boolean, onOpen: Function0<Unit>, flags: Int) : this(2, granted, onOpen)

    constructor(granted: Boolean, onOpen: Function0<Unit>, classId: Int, marker: Byte) : this(classId, granted, onOpen)

    override fun invoke(p1: Composer, p2: Int) {
        when (classId) {
            // Branches 0 and 1 draw the same GrantControl. SetupPagesLambda4 uses 0 for the
            // overlay row and 1 for notifications.
            0 -> {
                val composer = p1 as ComposerImpl
                val changed = p2 and 1
                if (composer.shouldExecute(changed, (p2 and 3) != 2)) {
                    PickRowKt.GrantControl(granted, onOpen, composer, 48)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val composer = p1 as ComposerImpl
                val changed = p2 and 1
                if (composer.shouldExecute(changed, (p2 and 3) != 2)) {
                    PickRowKt.GrantControl(granted, onOpen, composer, 48)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                val composer = p1 as ComposerImpl
                // Restart path: there is no skip check, and the flags come from
                // updateChangedFlags(49) rather than p2.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(49)
                PickRowKt.GrantControl(granted, onOpen, composer, updateChangedFlags)
            }
            3 -> {
                val composer = p1 as ComposerImpl
                val changed = p2 and 1
                if (composer.shouldExecute(changed, (p2 and 3) != 2)) {
                    val size = ButtonSize.Small
                    val enabled = !granted
                    FormatKt.FrostButton("Link", onOpen, null, null, size, null, false, enabled, composer, 24582, 108)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // Any other classId draws a row with a status dot, plus a "Fix" button only while
                // not granted.
                val composer = p1 as ComposerImpl
                val changed = p2 and 1
                if (composer.shouldExecute(changed, (p2 and 3) != 2)) {
                    val policy = RowKt.rowMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(8f),
                        Alignment.Companion.CenterVertically, composer, 54
                    )
                    val compoundKeyHash = composer.compoundKeyHash
                    val map = composer.currentCompositionLocalScope()
                    val modifier = Modifier_jvmKt.materializeModifier(composer, Modifier.Companion)
                    val nodeFactory = ComposeUiNode.Companion.Constructor
                    // The row node is created on first insertion and reused afterwards. It must
                    // exist before the setters below write its policy, locals, key hash and
                    // modifier.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The key hash is written only on insert or when the remembered one differs,
                    // which saves a write on each recomposition.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        `OrtUtil$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, modifier, ComposeUiNode.Companion.SetModifier)
                    val isGranted = granted
                    FormatKt.StatusDot(
                        if (isGranted) "GRANTED" else "NOT GRANTED", null,
                        if (isGranted) StatusTone.Ok else StatusTone.Err,
                        true, composer, 3072, 2
                    )
                    // Each branch opens a replace group under its own key, so flipping granted
                    // swaps the button in or out. The empty group keeps end(false) balanced.
                    if (!isGranted) {
                        composer.startReplaceGroup(1982708952)
                        val size = ButtonSize.Small
                        FormatKt.FrostButton("Fix", onOpen, null, null, size, null, false, false, composer, 24582, 236)
                    } else {
                        composer.startReplaceGroup(1328189862)
                    }
                    composer.end(false)
                    // Closes the row node opened by startReusableNode.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }

}
