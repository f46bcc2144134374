/*
 * Captures every argument of one CenterSheet call and replays that call when invoked as a
 * Function2 of a composer and an Integer. Titles, message, callbacks, labels and flags are passed
 * on as stored, in the same order. Only the masks are reworked before the call.
 */
package com.ixlaren.drop.ui.components;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.text.AnnotatedString;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class FrostSheetsCenterWideLambda implements Function2 {
    public final String title;
    public final AnnotatedString message;
    public final String subtitle;
    public final Function0 onConfirm;
    public final Function0 onDismiss;
    public final Modifier modifier;
    public final ImageVector icon;
    public final String confirmLabel;
    public final String dismissLabel;
    public final boolean destructive;
    public final Function0 onNeutral;
    public final int changed;
    public final int changedOther;
    public final int defaults;

    public FrostSheetsCenterWideLambda(String title, AnnotatedString message, String subtitle, Function0 onConfirm, Function0 onDismiss, Modifier modifier, ImageVector icon, String confirmLabel, String dismissLabel, boolean destructive, Function0 onNeutral, int changed, int changedOther, int defaults) {
        this.title = title;
        this.message = message;
        this.subtitle = subtitle;
        this.onConfirm = onConfirm;
        this.onDismiss = onDismiss;
        this.modifier = modifier;
        this.icon = icon;
        this.confirmLabel = confirmLabel;
        this.dismissLabel = dismissLabel;
        this.destructive = destructive;
        this.onNeutral = onNeutral;
        this.changed = changed;
        this.changedOther = changedOther;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        ((Integer) changedArg).getClass();
        // Only the first mask gets its lowest bit set, so 8 becomes 9. changedOther goes through
        // updateChangedFlags as stored, and defaults is not changed at all.
        int changedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        int changedFlags2 = AnchoredGroupPath.updateChangedFlags(this.changedOther);
        // Several adjacent parameters share a type (String, Function0), so swapping them would
        // still compile but would bind the wrong values.
        FormatKt.CenterSheet(this.title, this.message, this.subtitle, this.onConfirm, this.onDismiss, this.modifier, this.icon, this.confirmLabel, this.dismissLabel, this.destructive, this.onNeutral, composer, changedFlags, changedFlags2, this.defaults);
        return Unit.INSTANCE;
    }
}
