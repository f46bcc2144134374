package com.ixlaren.drop.ui.onboarding;

import androidx.compose.runtime.ComposerImpl;

import com.ixlaren.drop.ui.components.FormatKt;
import com.ixlaren.drop.ui.components.StatusTone;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * One class backs three composable lambdas over the same ready flag: kind 0 draws a radio, 1 a
 * toggle, and any other value a status dot.
 */
public final class ForkPageBlock implements Function2 {
    // Selects which composable body this shared lambda class runs.
    public final int kind;
    public final boolean ready;

    public ForkPageBlock(int kind, boolean ready) { this.kind = kind; this.ready = ready; }

    @Override
    public final Object invoke(Object p0, Object p1) {
        switch (this.kind) {
            case 0: {
                ComposerImpl $composer = (ComposerImpl) p0;
                int $changed = ((Number) p1).intValue();
                // The body is skipped only when the composer allows it and the low two bits of
                // $changed equal 2, which marks the input as unchanged.
                if ($composer.shouldExecute($changed & 1, ($changed & 3) != 2)) {
                    FormatKt.FrostRadio(this.ready, null, null, false, $composer, 48);
                } else {
                    $composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                ComposerImpl $composer = (ComposerImpl) p0;
                int $changed = ((Number) p1).intValue();
                if ($composer.shouldExecute($changed & 1, ($changed & 3) != 2)) {
                    FormatKt.FrostToggle(this.ready, null, null, true, $composer, 48, 4);
                } else {
                    $composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                ComposerImpl $composer = (ComposerImpl) p0;
                int $changed = ((Number) p1).intValue();
                if ($composer.shouldExecute($changed & 1, ($changed & 3) != 2)) {
                    if (this.ready) {
                        // Each branch has its own group key, so flipping ready replaces one dot
                        // with the other rather than reusing its slot state.
                        $composer.startReplaceGroup(2065298976);
                        FormatKt.StatusDot("ready", null, StatusTone.Ok, false, $composer, 390, 10);
                        $composer.end(false);
                    } else {
                        $composer.startReplaceGroup(2065400160);
                        FormatKt.StatusDot("seen", null, StatusTone.Off, false, $composer, 390, 10);
                        $composer.end(false);
                    }
                } else {
                    $composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }

}
