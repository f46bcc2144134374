package com.ixlaren.drop.ui.components;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Holds the arguments of one CheckRow call so the same call can be repeated when its group is
 * recomposed by itself.
 */
public final class CheckRowLambda implements Function2 {
    public final String label;
    public final boolean checked;
    public final Function1 onCheckedChange;
    public final Modifier modifier;
    public final String subtitle;
    public final ValueTone tone;
    public final boolean enabled;
    public final boolean highlighted;
    public final int defaults;

    public CheckRowLambda(String label, boolean checked, Function1 onCheckedChange, Modifier modifier, String subtitle, ValueTone tone, boolean enabled, boolean highlighted, int changed, int defaults) {
        this.label = label;
        this.checked = checked;
        this.onCheckedChange = onCheckedChange;
        this.modifier = modifier;
        this.subtitle = subtitle;
        this.tone = tone;
        this.enabled = enabled;
        this.highlighted = highlighted;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        // The second argument must be a non-null Integer. The cast on the next line throws
        // otherwise, and its value is never read.
        ComposerImpl composer = (ComposerImpl) composerArg;
        ((Integer) changedArg).getClass();
        // The flags come from the constant 1 alone, because the constructor's changed argument is
        // not kept. The defaults mask is passed on unchanged.
        FormatKt.CheckRow(this.label, this.checked, this.onCheckedChange, this.modifier, this.subtitle, this.tone, this.enabled, this.highlighted, composer, AnchoredGroupPath.updateChangedFlags(1), this.defaults);
        return Unit.INSTANCE;
    }
}
