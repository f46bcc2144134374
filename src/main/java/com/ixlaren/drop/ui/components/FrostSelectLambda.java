package com.ixlaren.drop.ui.components;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Holds the arguments of one SmallSelect call so it can be replayed on recomposition. The options
 * list is held by reference.
 */
public final class FrostSelectLambda implements Function2 {
    public final String label;
    public final ArrayList options;
    public final Modifier modifier;
    public final boolean enabled;
    public final boolean expanded;
    public final int defaults;

    /**
     * The changed argument is not stored. Only defaults survives.
     */
    public FrostSelectLambda(String label, ArrayList options, Modifier modifier, boolean enabled, boolean expanded, int changed, int defaults) {
        this.label = label;
        this.options = options;
        this.modifier = modifier;
        this.enabled = enabled;
        this.expanded = expanded;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        ((Integer) changedArg).getClass();
        // The flags are built from the constant 1, and the defaults mask is passed through
        // unchanged.
        FormatKt.SmallSelect(this.label, this.options, this.modifier, this.enabled, this.expanded, composer, AnchoredGroupPath.updateChangedFlags(1), this.defaults);
        return Unit.INSTANCE;
    }
}
