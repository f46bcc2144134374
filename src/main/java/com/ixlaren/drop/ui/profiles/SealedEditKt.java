package com.ixlaren.drop.ui.profiles;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.RecomposeScopeImpl;
import androidx.compose.runtime.internal.Utils_jvmKt;

import com.ixlaren.drop.overlay.SealedEditQuestionContent;
import com.ixlaren.drop.ui.components.FormatKt;
import com.ixlaren.drop.ui.home.SealedEditConfirmContent;
import com.ixlaren.drop.ui.rules.SealedEditDismiss;

import kotlin.coroutines.CombinedContext$$ExternalSyntheticLambda0;
import kotlin.jvm.functions.Function0;

/**
 * Centered sheet asking whether to edit a creator profile, shown while
 * [[SealedEdit.asking]] holds a question.
 */
public abstract class SealedEditKt {

    public static final void SealedEditPrompt(int changed, ComposerImpl composer) {
        composer.startRestartGroup(-511930066);
        // Runs the body unless the composer allows this group to be skipped.
        if (composer.shouldExecute(changed & 1, changed != 0)) {
            SealedEdit$Question question = (SealedEdit$Question) AnchoredGroupPath.collectAsState(SealedEdit.asking, composer, 0).getValue();
            // With no pending question nothing is drawn. The restart group still has to be closed
            // and its scope given a block, so this path ends the group itself and returns early.
            if (question == null) {
                RecomposeScopeImpl scope = composer.endRestartGroup();
                if (scope != null) {
                    scope.block = new CombinedContext$$ExternalSyntheticLambda0(changed, 7);
                    return;
                }
                return;
            }
            // The dismiss callback is created once and remembered. The same instance then reaches
            // both the sheet and the confirm content on every recomposition.
            Object data = composer.rememberedValue();
            if (data == Composer$Companion.Empty) {
                data = new SealedEditDismiss(12);
                composer.updateRememberedValue(data);
            }
            Function0 onDismiss = (Function0) data;
            FormatKt.CenterSheetSlot("Edit creator profile?", onDismiss, null, "Editing this profile will lock supporter features in this profile. Upgrade to supporter.", Utils_jvmKt.rememberComposableLambda(-1109856186, new SealedEditConfirmContent(14, onDismiss), composer), Utils_jvmKt.rememberComposableLambda(-1007999083, new SealedEditQuestionContent(5, question), composer), composer, 1794102);
        } else {
            composer.skipToGroupEnd();
        }
        // Every path that reaches here must close the group opened by startRestartGroup.
        RecomposeScopeImpl endScope = composer.endRestartGroup();
        if (endScope != null) {
            endScope.block = new CombinedContext$$ExternalSyntheticLambda0(changed, 8);
        }
    }

}
