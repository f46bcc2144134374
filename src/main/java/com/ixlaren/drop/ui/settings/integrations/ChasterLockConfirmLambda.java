/*
 * Draws a FrostToggle from the confirm and enabled flags captured at construction, or skips the
 * whole group when the composer finds nothing to redo.
 */
package com.ixlaren.drop.ui.settings.integrations;

import androidx.compose.runtime.ComposerImpl;

import com.ixlaren.drop.ui.components.FormatKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ChasterLockConfirmLambda implements Function2 {
    public final boolean $confirm;
    public final boolean $enabled;

    public ChasterLockConfirmLambda(boolean confirm, boolean enabled) {
        this.$confirm = confirm;
        this.$enabled = enabled;
    }

    public final Object invoke(Object composerObj, Object changedObj) {
        ComposerImpl composerImpl = (ComposerImpl) composerObj;
        int intValue = ((Integer) changedObj).intValue();
        // The body runs unless shouldExecute declines; for changed = 2, (2 & 3) != 2 is false and
        // bit 0 is 0, so the composer may skip.
        if (composerImpl.shouldExecute((intValue & 3) != 2, 1 & intValue)) {
            FormatKt.FrostToggle(this.$confirm, null, null, this.$enabled, composerImpl, 48, 4);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
