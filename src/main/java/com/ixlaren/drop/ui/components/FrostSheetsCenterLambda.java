package com.ixlaren.drop.ui.components;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Holds the arguments of one CenterSheet call, including the caller's changed flags and defaults
 * mask, so the call can be repeated with the same values.
 */
public final class FrostSheetsCenterLambda implements Function2 {
    public final String title;
    public final String subtitle;
    public final String body;
    public final Function0 onConfirm;
    public final Function0 onDismiss;
    public final Modifier modifier;
    public final ImageVector icon;
    public final String confirmLabel;
    public final String dismissLabel;
    public final boolean destructive;
    public final int changed;
    public final int defaults;

    public FrostSheetsCenterLambda(String title, String subtitle, String body, Function0 onConfirm, Function0 onDismiss, Modifier modifier, ImageVector icon, String confirmLabel, String dismissLabel, boolean destructive, int changed, int defaults) {
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.onConfirm = onConfirm;
        this.onDismiss = onDismiss;
        this.modifier = modifier;
        this.icon = icon;
        this.confirmLabel = confirmLabel;
        this.dismissLabel = dismissLabel;
        this.destructive = destructive;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        ((Integer) changedArg).getClass();
        // The stored changed flags get bit 1 OR-ed in before updateChangedFlags. The defaults mask
        // is passed on untouched.
        FormatKt.CenterSheet(this.title, this.subtitle, this.body, this.onConfirm, this.onDismiss, this.modifier, this.icon, this.confirmLabel, this.dismissLabel, this.destructive, composer, AnchoredGroupPath.updateChangedFlags(this.changed | 1), this.defaults);
        return Unit.INSTANCE;
    }
}
