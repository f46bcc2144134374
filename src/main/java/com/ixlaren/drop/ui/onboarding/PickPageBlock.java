/*
 * Compose lambda that renders one of three widgets, each driven by a string value and a change
 * callback, and picks the widget by kind. Kind 0 draws PickRowKt.SleepWordLine, kind 1 draws a
 * small secondary "redraw…" button, and any other kind draws IntifaceUrlField. Invoke gets the
 * composer in p0 and the caller's changed flags in p1 from the runtime.
 */
package com.ixlaren.drop.ui.onboarding;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.ComposerImpl;
import androidx.work.impl.model.RawWorkInfoDao_Impl;

import com.ixlaren.drop.ui.components.ButtonSize;
import com.ixlaren.drop.ui.components.ButtonVariant;
import com.ixlaren.drop.ui.components.FormatKt;
import com.ixlaren.drop.ui.components.KitRedrawAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PickPageBlock implements Function2 {
    // Selects which composable body this shared lambda class runs.
    public final int kind;
    public final Function1 onValueChange;
    public final String value;

    /**
     * The two-argument form always produces the redraw button variant (kind 1).
     */
    public PickPageBlock(String value, Function1 onValueChange) { this.kind = 1; this.onValueChange = onValueChange; this.value = value; }

    @Override
    public final Object invoke(Object p0, Object p1) {
        switch (this.kind) {
            case 0: {
                ComposerImpl $composer = (ComposerImpl) p0;
                ((Number) p1).intValue();
                // The caller's flags are unboxed but not forwarded. The nested composable gets
                // flags built from 1 through updateChangedFlags instead.
                int $changed = AnchoredGroupPath.updateChangedFlags(1);
                PickRowKt.SleepWordLine(this.value, this.onValueChange, $composer, $changed);
                return Unit.INSTANCE;
            }
            case 1: {
                ComposerImpl $composer = (ComposerImpl) p0;
                int $changed = ((Number) p1).intValue();
                // The button is drawn unless the low two flag bits equal 2 and the composer allows
                // skipping. In that case the group is skipped and its earlier output stays.
                if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
                    // The click action is cached in the composition. It is rebuilt only when the
                    // callback or the value has changed, or when nothing is stored yet (Empty).
                    // For example, the first pass creates the action, and a later pass with the
                    // same value and callback reuses it.
                    boolean changedFunc = $composer.changed(this.onValueChange) | $composer.changed(this.value);
                    Object objRemember = $composer.rememberedValue();
                    if (changedFunc || objRemember == Composer$Companion.Empty) {
                        objRemember = new KitRedrawAction(5, this.value, this.onValueChange);
                        $composer.updateRememberedValue(objRemember);
                    }
                    FormatKt.FrostButton((String) "redraw…", (Function0) objRemember, null, ButtonVariant.Secondary, ButtonSize.Small, null, false, false, $composer, 0x00006C06, 228);
                } else {
                    $composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                ComposerImpl $composer = (ComposerImpl) p0;
                ((Number) p1).intValue();
                int $changed = AnchoredGroupPath.updateChangedFlags(1);
                RawWorkInfoDao_Impl.IntifaceUrlField(this.value, this.onValueChange, $composer, $changed);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * This form takes an explicit kind, which selects the branch run by invoke.
     */
    public PickPageBlock(String value, Function1 onValueChange, int i, int kind) { this.kind = kind; this.value = value; this.onValueChange = onValueChange; }
}
