package com.ixlaren.drop.ui.rules.setups;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.internal.Utils_jvmKt;

import com.ixlaren.drop.overlay.CensorWindowsLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Composable body with two variants picked by classId: 1 from the one-argument constructor, 0 from
 * the two-argument one.
 */
public final class AddRulePageLambda implements Function2 {
    public final int classId;
    public final SetupId setupId;

    public AddRulePageLambda(SetupId setupId) {
        this.classId = 1;
        this.setupId = setupId;
    }

    // The int only selects this variant; its value is not used.
    public AddRulePageLambda(SetupId setupId, int i) {
        this.classId = 0;
        this.setupId = setupId;
    }

    /**
     * Variant 0 always draws SetupThumb; variant 1 may skip when the composer reports nothing
     * changed.
     */
    public final Object invoke(Object composerObj, Object changedObj) {
        switch (this.classId) {
            case 0:
                Integer num = (Integer) changedObj;
                int _updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                ComposerImpl composerImpl = (ComposerImpl) composerObj;
                // Unboxing throws if the changed value is null, even though the number itself is
                // discarded.
                num.intValue();
                SetupFormsKt.SetupThumb(this.setupId, composerImpl, _updateChangedFlags);
                return Unit.INSTANCE;
            default:
                ComposerImpl composer = (ComposerImpl) composerObj;
                int intValue = ((Integer) changedObj).intValue();
                // Skips only when the low bit is clear and the next two bits equal 2; otherwise
                // Thumb is drawn again.
                if (composer.shouldExecute(1 & intValue, (intValue & 3) != 2)) {
                    // The constant group key must stay fixed so the remembered lambda is matched
                    // across recompositions.
                    SetupFormsKt.Thumb(Utils_jvmKt.rememberComposableLambda(1517408911, new CensorWindowsLambda(8, this.setupId), composer), composer, 6);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
