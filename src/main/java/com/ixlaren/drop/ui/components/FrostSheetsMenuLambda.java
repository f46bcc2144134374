/*
 * Replays one of four composables when invoked as a Function2 of a composer and an Integer. The
 * composable is chosen by the classId given to the constructor: FrostMenu (0), ReportSheet (1),
 * WhatFields (2), or AdvancedMenuPage for any other value. Three Object slots and one boolean
 * carry the arguments. Each branch casts the slots to its own expected types, so the classId must
 * match the kinds of value the caller passed in.
 */
package com.ixlaren.drop.ui.components;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import com.ixlaren.drop.core.data.SettingsRepository;
import com.ixlaren.drop.core.model.Trigger;
import com.ixlaren.drop.ui.market.AppLinksKt;
import com.ixlaren.drop.ui.rules.editor.LogicStepFieldsKt;
import com.ixlaren.drop.ui.settings.SettingsAdvancedPagesKt;
import com.ixlaren.drop.ui.settings.SettingsViewModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class FrostSheetsMenuLambda implements Function2 {
    public final Object firstArg;
    public final Object secondArg;
    public final boolean enabled;
    public final Object thirdArg;
    public final int changed;
    public final int switching_field;

    /**
     * A Function1 in the last slot suits WhatFields and AdvancedMenuPage, whose branches cast
     * thirdArg to Function1.
     */
    public FrostSheetsMenuLambda(Object firstArg, Object secondArg, boolean enabled, Function1 thirdArg, int changed, int classId) {
        this.switching_field = classId;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.enabled = enabled;
        this.thirdArg = thirdArg;
        this.changed = changed;
    }

    /**
     * A Function0 in the first slot suits FrostMenu and ReportSheet. The other two slots stay
     * untyped because those branches expect either a List and a Modifier, or a Function2 and a
     * Function0.
     */
    public FrostSheetsMenuLambda(boolean enabled, Function0 firstArg, Object secondArg, Object thirdArg, int changed, int classId) {
        this.switching_field = classId;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.enabled = enabled;
        this.thirdArg = thirdArg;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        switch (this.switching_field) {
            case 0:
                ((Integer) changedArg).getClass();
                // Every branch sets the lowest bit of changed, so 2 becomes 3.
                FormatKt.FrostMenu(this.enabled, (Function0) this.firstArg, (List) this.secondArg, (Modifier) this.thirdArg, composer, AnchoredGroupPath.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 1:
                ((Integer) changedArg).intValue();
                AppLinksKt.ReportSheet(this.enabled, (Function0) this.firstArg, (Function2) this.secondArg, (Function0) this.thirdArg, composer, AnchoredGroupPath.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 2:
                ((Integer) changedArg).getClass();
                // In this branch enabled comes third, after the trigger and the list.
                LogicStepFieldsKt.WhatFields((Trigger) this.firstArg, (List) this.secondArg, this.enabled, (Function1) this.thirdArg, composer, AnchoredGroupPath.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                ((Integer) changedArg).intValue();
                // If the slot types do not match this branch, the casts here throw
                // ClassCastException.
                SettingsAdvancedPagesKt.AdvancedMenuPage((SettingsViewModel) this.firstArg, (SettingsRepository.Settings) this.secondArg, this.enabled, (Function1) this.thirdArg, composer, AnchoredGroupPath.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
