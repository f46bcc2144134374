package com.ixlaren.drop.ui.onboarding

import ai.onnxruntime.`OrtUtil$$ExternalSyntheticOutline0`
import android.content.Context
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.semantics.Role
import com.ixlaren.drop.`BootstrapKt$$ExternalSyntheticLambda6`
import com.ixlaren.drop.online.AccountManager
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FormatKt
import com.ixlaren.drop.ui.components.KitKt
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostType

/**
 * Sign-in form. While signedInPending is false it asks for the email; once it is true it asks for
 * the code and shows where the code was sent.
 */
class SignInPageLambda1(
    private val signedInPending: Boolean,
    private val code: String,
    private val onCodeChange: Function1<String, Unit>,
    private val ui: AccountManager.Ui,
    private val email: String,
    private val onEmailChange: Function1<String, Unit>,
    private val context: Context,
    private val onChangeEmail: Function0<Unit>,
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Composer, p2: Int) {
        val composer = p1 as ComposerImpl
        val changed = p2 and 1
        if (composer.shouldExecute(changed, (p2 and 3) != 2)) {
            val companion = Modifier.Companion
            // The two branches open replace groups with different keys, so switching between email
            // and code entry replaces the content rather than reusing it.
            if (signedInPending) {
                composer.startReplaceGroup(-935479711)
                // Both input fields are disabled while ui.busy is true.
                val enabled = !ui.busy
                KitKt.DropTextField_lnmUPtQ(
                    code, onCodeChange, null, "code", "6-digit code", 3, false, enabled, false, composer, 224256,
                    324
                )
                OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 6f))
                val policy = RowKt.rowMeasurePolicy(
                    Arrangement.spacedBy_0680j_4(4f),
                    Alignment.Companion.CenterVertically, composer, 54
                )
                val compoundKeyHash = composer.compoundKeyHash
                val map = composer.currentCompositionLocalScope()
                val modifier = Modifier_jvmKt.materializeModifier(composer, companion)
                val nodeFactory = ComposeUiNode.Companion.Constructor
                // The Row node is created on first insertion and reused afterwards. It must exist
                // before the setters below run.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }
                AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                AnchoredGroupPath.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                // The key hash is rewritten only on insert or when it differs from the remembered
                // one.
                if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                    `OrtUtil$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash)
                }
                AnchoredGroupPath.set_impl(composer, modifier, ComposeUiNode.Companion.SetModifier)
                val sentTo = "Sent to $email"
                val display = FrostType.display
                val note = FrostSans.styles.note
                TextKt.Text__4IGK_g(
                    sentTo, null, DropColors.Mut, 0L, 0L, null, null, 0L, 0, false, 0, 0, note, composer, 384,
                    0, 65530
                )
                val variant = ButtonVariant.Ghost
                val size = ButtonSize.Small
                FormatKt.FrostButton("Change", onChangeEmail, null, variant, size, null, false, false, composer, 27654, 228)
                // end(true) closes the Row node, and end(false) closes this branch's replace
                // group.
                composer.end(true)
                composer.end(false)
            } else {
                composer.startReplaceGroup(-934787171)
                val enabled = !ui.busy
                KitKt.DropTextField_lnmUPtQ(
                    email, onEmailChange, null, "email", "you@example.com", 6, false, enabled, false, composer, 224256,
                    324
                )
                OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 8f))
                composer.startReplaceGroup(2048067544)
                FormatKt.Note("Sign in with the email you used on itch.io.", null, composer, 6, 2)
                // Closes the inner group around the note first, then the branch group.
                composer.end(false)
                composer.end(false)
            }
            OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 10f))
            val err: String? = ui.error
            // With no error, an empty group still opens under its own key, so the end(false) below
            // always closes exactly one group.
            if (err != null) {
                composer.startReplaceGroup(-934258838)
                val display = FrostType.display
                val note = FrostSans.styles.note
                TextKt.Text__4IGK_g(
                    err, null, DropColors.Err, 0L, 0L, null, null, 0L, 0, false, 0, 0, note, composer,
                    384, 0, 65530
                )
            } else {
                composer.startReplaceGroup(-937842531)
            }
            composer.end(false)
            // Full width, 8dp top padding and at least 48dp tall, which gives the tap area a
            // minimum height.
            val modifier = SizeKt.`heightIn_VpY3zN4$default`(
                OffsetKt.`padding_qDBjuR0$default`(
                    SizeKt.fillMaxWidth(companion, 1.0f), 0.0f, 8f, 0.0f, 0.0f, 13
                ), 48f, 0.0f, 2
            )
            val role = Role.Button
            val changedInstance = composer.changedInstance(context)
            var onClick = composer.rememberedValue()
            // The click handler is rebuilt only when the context instance changes or nothing is
            // remembered yet, so recomposition reuses the same lambda.
            if (changedInstance || onClick === Composer.Companion.Empty) {
                onClick = `BootstrapKt$$ExternalSyntheticLambda6`(context, 9)
                composer.updateRememberedValue(onClick)
            }
            // Role.Button makes accessibility services announce the policy line as a button.
            val clickableModifier = ImageKt.`clickable_XHw0xAI$default`(
                modifier, false, null, role, onClick as Function0<Unit>, 3
            )
            // The Box node must be fully set up before its child note is emitted; end(true) then
            // closes it.
            val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.CenterStart, false)
            val boxKeyHash = composer.compoundKeyHash
            val boxLocals = composer.currentCompositionLocalScope()
            val boxModifier = Modifier_jvmKt.materializeModifier(composer, clickableModifier)
            val boxNodeFactory = ComposeUiNode.Companion.Constructor
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(boxNodeFactory)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, boxPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, boxLocals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            val boxSetKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
                `OrtUtil$$ExternalSyntheticOutline0`.m(boxKeyHash, composer, boxKeyHash, boxSetKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, boxModifier, ComposeUiNode.Companion.SetModifier)
            FormatKt.Note(
                "Your usage of Example Cloud is governed by our Acceptable Usage Policy.", null,
                composer, 6, 2
            )
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
    }

}
