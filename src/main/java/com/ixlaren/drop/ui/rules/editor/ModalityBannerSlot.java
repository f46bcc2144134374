package com.ixlaren.drop.ui.rules.editor;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import com.ixlaren.drop.core.data.SettingsRepository$Settings;
import com.ixlaren.drop.core.model.Trigger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Recomposition entry that re-invokes ModalityBanner with the captured arguments. */
public final class ModalityBannerSlot implements Function2 {
    /**
     * Every value, including those outside 0 to 7, leads to the same ModalityBanner call, so this
     * field does not change what is invoked.
     */
    public final int $$classId;
    public final Trigger $trigger;
    public final SettingsRepository$Settings $parentCollar;
    public final Function1 $onChange;
    public final int $changed;

    @Override
    public final Object invoke(Object p1, Object p2) {
        ComposerImpl composer = (ComposerImpl) p1;
        ((Integer) p2).intValue();
        switch (this.$$classId) {
            case 0:
                // Setting bit 0 of the captured flags makes the restarted call run instead of
                // being skipped.
                ZoneRowKt.ModalityBanner(this.$trigger, this.$parentCollar, this.$onChange, composer, AnchoredGroupPath.updateChangedFlags(this.$changed | 1));
                break;
            case 1:
                ZoneRowKt.ModalityBanner(this.$trigger, this.$parentCollar, this.$onChange, composer, AnchoredGroupPath.updateChangedFlags(this.$changed | 1));
                break;
            case 2:
                ZoneRowKt.ModalityBanner(this.$trigger, this.$parentCollar, this.$onChange, composer, AnchoredGroupPath.updateChangedFlags(this.$changed | 1));
                break;
            case 3:
                ZoneRowKt.ModalityBanner(this.$trigger, this.$parentCollar, this.$onChange, composer, AnchoredGroupPath.updateChangedFlags(this.$changed | 1));
                break;
            case 4:
                ZoneRowKt.ModalityBanner(this.$trigger, this.$parentCollar, this.$onChange, composer, AnchoredGroupPath.updateChangedFlags(this.$changed | 1));
                break;
            case 5:
                ZoneRowKt.ModalityBanner(this.$trigger, this.$parentCollar, this.$onChange, composer, AnchoredGroupPath.updateChangedFlags(this.$changed | 1));
                break;
            case 6:
                ZoneRowKt.ModalityBanner(this.$trigger, this.$parentCollar, this.$onChange, composer, AnchoredGroupPath.updateChangedFlags(this.$changed | 1));
                break;
            case 7:
                ZoneRowKt.ModalityBanner(this.$trigger, this.$parentCollar, this.$onChange, composer, AnchoredGroupPath.updateChangedFlags(this.$changed | 1));
                break;
            default:
                ZoneRowKt.ModalityBanner(this.$trigger, this.$parentCollar, this.$onChange, composer, AnchoredGroupPath.updateChangedFlags(this.$changed | 1));
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * The argument order differs from the field order, with $$classId last.
     */
    public ModalityBannerSlot(Trigger $trigger, SettingsRepository$Settings $parentCollar, Function1 $onChange, int $changed, int $$classId) {
        this.$$classId = $$classId;
        this.$trigger = $trigger;
        this.$parentCollar = $parentCollar;
        this.$onChange = $onChange;
        this.$changed = $changed;
    }
}
