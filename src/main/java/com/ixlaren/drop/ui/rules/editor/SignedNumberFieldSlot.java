package com.ixlaren.drop.ui.rules.editor;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Recomposition entry that re-invokes SignedNumberField with the captured arguments. */
public final class SignedNumberFieldSlot implements Function2 {
    public final long $value;
    public final Function1 $onValueChange;
    public final String $label;
    public final float $width;
    public final int $$changed;
    public final int $$default;

    @Override
    public final Object invoke(Object p1, Object p2) {
        ComposerImpl composer = (ComposerImpl) p1;
        ((Integer) p2).intValue();
        // Bit 0 forces the restarted call to run. $$default is passed unchanged, so parameters
        // left at their defaults stay defaulted.
        int $changed = AnchoredGroupPath.updateChangedFlags(this.$$changed | 1);
        ZoneRowKt.SignedNumberField__jt2gSs(this.$value, this.$onValueChange, this.$label, this.$width, composer, $changed, this.$$default);
        return Unit.INSTANCE;
    }

    public SignedNumberFieldSlot(long $value, Function1 $onValueChange, String $label, float $width, int $$changed, int $$default) {
        this.$value = $value;
        this.$onValueChange = $onValueChange;
        this.$label = $label;
        this.$width = $width;
        this.$$changed = $$changed;
        this.$$default = $$default;
    }
}
