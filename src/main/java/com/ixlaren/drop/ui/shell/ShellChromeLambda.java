package com.ixlaren.drop.ui.shell;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import com.google.android.gms.dynamite.zzb;
import com.ixlaren.drop.core.service.ServiceState;
import com.ixlaren.drop.ui.DropAppKt$DropApp$actions$1$1;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Restart lambda that draws SessionStrip again from the state, entries and actions it holds.
 */
public final class ShellChromeLambda implements Function2 {
    public final DropAppKt$DropApp$actions$1$1 actions;
    public final List entries;
    public final ServiceState state;
    public final int classId;

    /**
     * The flags argument is not stored; the call always passes the same fixed flags instead.
     */
    public ShellChromeLambda(ServiceState state, List entries, DropAppKt$DropApp$actions$1$1 actions, int flags, int classId) {
        this.classId = classId;
        this.state = state;
        this.entries = entries;
        this.actions = actions;
    }

    /**
     * Both branches are identical, so classId has no effect on the output.
     */
    public final Object invoke(Object composerObj, Object changedObj) {
        switch (this.classId) {
            case 0:
                ComposerImpl composerImpl = (ComposerImpl) composerObj;
                ((Integer) changedObj).getClass();
                // Throws if the changed value is null; its number is not otherwise used.
                zzb.SessionStrip(this.state, this.entries, this.actions, composerImpl, AnchoredGroupPath.updateChangedFlags(384 | 1));
                return Unit.INSTANCE;
            default:
                ComposerImpl composer = (ComposerImpl) composerObj;
                ((Integer) changedObj).getClass();
                zzb.SessionStrip(this.state, this.entries, this.actions, composer, AnchoredGroupPath.updateChangedFlags(384 | 1));
                return Unit.INSTANCE;
        }
    }
}
