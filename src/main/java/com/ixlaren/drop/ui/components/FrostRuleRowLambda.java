/*
 * Holds the arguments of one composable call and replays that call when invoked as a Function2 of
 * a composer and an Integer. The constructor used sets switching_field, which picks the call: the
 * first constructor stores RuleChip arguments (0) and the second stores RootMenu arguments (1).
 * Both share the same Object fields, so invoke casts each field back to the type its mode stored.
 */
package com.ixlaren.drop.ui.components;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.ixlaren.drop.core.data.SettingsRepository;
import com.ixlaren.drop.ui.DropAppKt$DropApp$actions$1$1;
import com.ixlaren.drop.ui.settings.SettingsScreenKt;
import com.ixlaren.drop.ui.settings.SettingsViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class FrostRuleRowLambda implements Function2 {
    /**
     * Each of the four Object fields holds a different type depending on the mode: modifier, icon,
     * tone and content for RuleChip, or model, settings, onSelect and actions for RootMenu.
     */
    public final Object modifierOrModel;
    public final Object iconOrSettings;
    public final Object toneOrOnSelect;
    public final Object contentOrActions;
    public final String label;
    public final int changed;
    /**
     * In mode 0 this is the defaults mask, which is passed on unchanged. In mode 1 it is the
     * changed mask, while changed is passed to RootMenu as an ordinary int.
     */
    public final int changedOrDefaults;
    public final int switching_field;

    public FrostRuleRowLambda(String label, Modifier modifier, ImageVector icon, RuleChipTone tone, Function2 content, int changed, int defaults) {
        this.switching_field = 0;
        this.label = label;
        this.modifierOrModel = modifier;
        this.iconOrSettings = icon;
        this.toneOrOnSelect = tone;
        this.contentOrActions = content;
        this.changed = changed;
        this.changedOrDefaults = defaults;
    }

    public FrostRuleRowLambda(SettingsViewModel model, SettingsRepository.Settings settings, String label, int changed, Function1 onSelect, DropAppKt$DropApp$actions$1$1 actions, int changedOrDefaults) {
        this.switching_field = 1;
        this.modifierOrModel = model;
        this.iconOrSettings = settings;
        this.label = label;
        this.changed = changed;
        this.toneOrOnSelect = onSelect;
        this.contentOrActions = actions;
        this.changedOrDefaults = changedOrDefaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        switch (this.switching_field) {
            case 0:
                ((Integer) changedArg).getClass();
                // changed | 1 sets the lowest bit before updateChangedFlags, so 4 becomes 5.
                FormatKt.RuleChip(this.label, (Modifier) this.modifierOrModel, (ImageVector) this.iconOrSettings, (RuleChipTone) this.toneOrOnSelect, (Function2) this.contentOrActions, composer, AnchoredGroupPath.updateChangedFlags(this.changed | 1), this.changedOrDefaults);
                return Unit.INSTANCE;
            default:
                ((Integer) changedArg).intValue();
                // Here changedOrDefaults is the value that gets its lowest bit set.
                SettingsScreenKt.RootMenu((SettingsViewModel) this.modifierOrModel, (SettingsRepository.Settings) this.iconOrSettings, this.label, this.changed, (Function1) this.toneOrOnSelect, (DropAppKt$DropApp$actions$1$1) this.contentOrActions, composer, AnchoredGroupPath.updateChangedFlags(this.changedOrDefaults | 1));
                return Unit.INSTANCE;
        }
    }
}
