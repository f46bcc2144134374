package com.ixlaren.drop.ui.components;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.ixlaren.drop.ui.settings.SettingsDetectionPagesKt;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Repeats either Chip or DetectorRow. The constructor used fixes switching_field, and that decides
 * how the shared fields are cast in invoke.
 */
public final class FrostChipLambda implements Function2 {
    public final String label;
    /**
     * Holds a Modifier when built for Chip and a String subtitle when built for DetectorRow.
     */
    public final Object modifierOrLabel;
    public final boolean selected;
    public final boolean enabled;
    public final boolean outlined;
    public final ImageVector icon;
    public final Function0 onClick;
    /**
     * Holds a Function2 for Chip and a Function1 for DetectorRow. Swapping constructors would make
     * the casts in invoke throw ClassCastException.
     */
    public final Function action;
    public final int changed;
    public final int defaults;
    public final int switching_field;

    /**
     * This constructor is for Chip and always sets switching_field to 0.
     */
    public FrostChipLambda(String label, Modifier modifier, boolean selected, boolean enabled, boolean outlined, ImageVector icon, Function0 onClick, Function2 action, int changed, int defaults) {
        this.switching_field = 0;
        this.label = label;
        this.modifierOrLabel = modifier;
        this.selected = selected;
        this.enabled = enabled;
        this.outlined = outlined;
        this.icon = icon;
        this.onClick = onClick;
        this.action = action;
        this.changed = changed;
        this.defaults = defaults;
    }

    /**
     * This constructor is for DetectorRow and always sets switching_field to 1.
     */
    public FrostChipLambda(String label, String subtitle, ImageVector icon, boolean selected, Function1 action, Function0 onClick, boolean enabled, boolean outlined, int changed, int defaults) {
        this.switching_field = 1;
        this.label = label;
        this.modifierOrLabel = subtitle;
        this.icon = icon;
        this.selected = selected;
        this.action = action;
        this.onClick = onClick;
        this.enabled = enabled;
        this.outlined = outlined;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        ((Integer) changedArg).getClass();
        switch (this.switching_field) {
            case 0:
                // OR-ing 1 into the stored flags before updateChangedFlags follows the Compose
                // convention for a call made from its own restart lambda.
                FormatKt.Chip(this.label, (Modifier) this.modifierOrLabel, this.selected, this.enabled, this.outlined, this.icon, this.onClick, (Function2) this.action, composer, AnchoredGroupPath.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            default:
                SettingsDetectionPagesKt.DetectorRow(this.label, (String) this.modifierOrLabel, this.icon, this.selected, (Function1) this.action, this.onClick, this.enabled, this.outlined, composer, AnchoredGroupPath.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
        }
    }
}
