/*
 * Lambda that draws a count against a maximum. Kind 0 shows it as PickRowKt.Dots, and any other
 * kind shows it through AppLinksKt.CharCount.
 */
package com.ixlaren.drop.ui.onboarding;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import com.ixlaren.drop.ui.market.AppLinksKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SetupBarCounter implements Function2 {
    public final int $count;
    public final int $max;
    // 0 renders the page dots, anything else the character counter.
    public final int kind;
    /**
     * The count comes first, then the maximum, with kind as the last argument.
     */
    public SetupBarCounter(int i, int i2, int i3, int kind) { this.kind = kind; this.$count = i; this.$max = i2; }
    @Override
    public final Object invoke(Object p0, Object p1) {
        ComposerImpl $composer = (ComposerImpl) p0;
        ((Number) p1).intValue();
        switch (this.kind) {
            case 0: {
                int $changed = AnchoredGroupPath.updateChangedFlags(1);
                PickRowKt.Dots(this.$count, this.$max, $composer, $changed);
                return Unit.INSTANCE;
            }
            default: {
                // Each branch builds fresh flags instead of using p1. The counter starts from 49,
                // while the dots start from 1.
                int $changed = AnchoredGroupPath.updateChangedFlags(49);
                AppLinksKt.CharCount(this.$count, this.$max, $composer, $changed);
                return Unit.INSTANCE;
            }
        }
    }
}
