package com.ixlaren.drop.ui.account;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import com.ixlaren.drop.ui.DropAppKt$DropApp$actions$1$1;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class AccountScreenKt$$ExternalSyntheticLambda1 implements Function2 {
    public final int classId;
    public final DropAppKt$DropApp$actions$1$1 actions;
    public final Function0 callback;
    public final String text;

    public AccountScreenKt$$ExternalSyntheticLambda1(DropAppKt$DropApp$actions$1$1 actions, Function0 callback,
            String text, int i, int classId) {
        this.classId = classId;
        this.actions = actions;
        this.callback = callback;
        this.text = text;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // The second argument must be a non-null Integer. Its value is dropped, and fixed change
        // flags are passed instead.
        ComposerImpl composer = (ComposerImpl) obj;
        ((Integer) obj2).intValue();
        // Every variant renders the same account screen.
        int changed = AnchoredGroupPath.updateChangedFlags(7);
        // The screen gets the captured actions, callback and text, whatever classId holds.
        AccountImagesKt.AccountScreen(this.actions, this.callback, this.text, composer, changed);
        return Unit.INSTANCE;
    }
}
