/*
 * Lets a Compose composer restart a call to HintsKt.OffBar by holding every argument that call
 * needs and replaying it from invoke. The view model, detector kind and text are fixed at
 * construction, and only the composer is supplied on each call.
 */
package com.ixlaren.drop.ui.settings;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class OffBarLambda implements Function2 {
    public final int $$changed;
    public final int classId;
    public final DetectorKind kind;
    public final SettingsViewModel viewModel;
    public final int changedFlags;
    public final String text;

    public OffBarLambda(SettingsViewModel viewModel, DetectorKind kind, String text, int changedFlags, int changed, int classId) {
        this.classId = classId;
        this.kind = kind;
        this.viewModel = viewModel;
        this.changedFlags = changedFlags;
        this.text = text;
        this.$$changed = changed;
    }

    public final Object invoke(Object composerObj, Object changedObj) {
        // classId picks a branch, yet both branches make the same OffBar call with the same
        // arguments.
        switch (this.classId) {
            case 0:
                ComposerImpl composerImpl = (ComposerImpl) composerObj;
                ((Integer) changedObj).getClass();
                // OR-ing 1 sets the lowest bit of the stored changedFlags before
                // updateChangedFlags adjusts them, while $$changed is passed through as is; the
                // Integer cast above throws if the second argument is not an Integer.
                HintsKt.OffBar(this.viewModel, this.kind, this.text, composerImpl, AnchoredGroupPath.updateChangedFlags(this.changedFlags | 1), this.$$changed);
                return Unit.INSTANCE;
            default:
                ComposerImpl composer = (ComposerImpl) composerObj;
                ((Integer) changedObj).getClass();
                HintsKt.OffBar(this.viewModel, this.kind, this.text, composer, AnchoredGroupPath.updateChangedFlags(this.changedFlags | 1), this.$$changed);
                return Unit.INSTANCE;
        }
    }
}
