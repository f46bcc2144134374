/*
 * Lambda that re-invokes one of the setup bar's two button composables, Primary for kind 0 and
 * Secondary otherwise. It passes the captured label, primary flag and tap callback, along with the
 * changed and default bit masks recorded when it was created.
 */
package com.ixlaren.drop.ui.onboarding;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class SetupBarButton implements Function2 {
    public final int $$changed;
    /**
     * This default mask is handed through unchanged as the composable's last argument.
     */
    public final int $$default;
    public final String $label;
    public final boolean $primary;
    public final Function0 $onTap;
    // 0 renders the primary button, anything else the secondary one.
    public final int kind;
    public SetupBarButton(String str, boolean z, Function0 function0, int i, int i2, int kind) { this.kind = kind; this.$label = str; this.$primary = z; this.$onTap = function0; this.$$changed = i; this.$$default = i2; }
    @Override
    public final Object invoke(Object p0, Object p1) {
        switch (this.kind) {
            case 0: {
                ComposerImpl $composer = (ComposerImpl) p0;
                ((Number) p1).intValue();
                // The stored changed mask has its low bit forced on before updateChangedFlags. For
                // example, a stored mask of 6 becomes 7. The flags from p1 are only unboxed.
                int $changed = AnchoredGroupPath.updateChangedFlags(this.$$changed | 1);
                PickRowKt.Primary(this.$label, this.$primary, this.$onTap, $composer, $changed, this.$$default);
                return Unit.INSTANCE;
            }
            default: {
                ComposerImpl $composer = (ComposerImpl) p0;
                ((Number) p1).intValue();
                int $changed = AnchoredGroupPath.updateChangedFlags(this.$$changed | 1);
                PickRowKt.Secondary(this.$label, this.$primary, this.$onTap, $composer, $changed, this.$$default);
                return Unit.INSTANCE;
            }
        }
    }
}
