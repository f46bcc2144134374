/*
 * Lambda that re-renders the unlock page by passing its twelve captured values to
 * PickRowKt.UnlockPage with the given composer. The values are four flags (linked, checking,
 * verification required, verify on itch), the code, the verify URL, the itch state, the status
 * text, and the buy, redeem, check and close callbacks. Every kind leads to the same call with the
 * same arguments and flags built from 1. The output therefore depends only on the captured values.
 */
package com.ixlaren.drop.ui.onboarding;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import com.ixlaren.drop.online.ItchState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class UnlockPageCall implements Function2 {
    /**
     * Selects one of three switch branches in invoke. All three make the identical UnlockPage
     * call, so any value gives the same result.
     */
    public final int kind;
    public final boolean $linked;
    public final String $code;
    public final String $verifyUrl;
    public final boolean $isChecking;
    public final ItchState $state;
    public final boolean $verificationRequired;
    public final String $statusText;
    public final boolean $verifyOnItch;
    public final Function0 $onBuy;
    public final Function0 $onRedeem;
    public final Function0 $onCheck;
    public final Function0 $onClose;

    /**
     * Parameters follow the order in which UnlockPage takes them, with kind as the last argument.
     */
    public UnlockPageCall(boolean z, String str, String str2, boolean z2, ItchState itchState, boolean z3, String str3, boolean z4, Function0 function0, Function0 function02, Function0 function03, Function0 function04, int i, int kind) { this.kind = kind; this.$linked = z; this.$code = str; this.$verifyUrl = str2; this.$isChecking = z2; this.$state = itchState; this.$verificationRequired = z3; this.$statusText = str3; this.$verifyOnItch = z4; this.$onBuy = function0; this.$onRedeem = function02; this.$onCheck = function03; this.$onClose = function04; }

    @Override
    public final Object invoke(Object p0, Object p1) {
        ComposerImpl $composer = (ComposerImpl) p0;
        ((Number) p1).intValue();
        switch (this.kind) {
            case 0: {
                int $changed = AnchoredGroupPath.updateChangedFlags(1);
                PickRowKt.UnlockPage(this.$linked, this.$code, this.$verifyUrl, this.$isChecking, this.$state, this.$verificationRequired, this.$statusText, this.$verifyOnItch, this.$onBuy, this.$onRedeem, this.$onCheck, this.$onClose, $composer, $changed);
                return Unit.INSTANCE;
            }
            case 1: {
                int $changed = AnchoredGroupPath.updateChangedFlags(1);
                PickRowKt.UnlockPage(this.$linked, this.$code, this.$verifyUrl, this.$isChecking, this.$state, this.$verificationRequired, this.$statusText, this.$verifyOnItch, this.$onBuy, this.$onRedeem, this.$onCheck, this.$onClose, $composer, $changed);
                return Unit.INSTANCE;
            }
            default: {
                int $changed = AnchoredGroupPath.updateChangedFlags(1);
                PickRowKt.UnlockPage(this.$linked, this.$code, this.$verifyUrl, this.$isChecking, this.$state, this.$verificationRequired, this.$statusText, this.$verifyOnItch, this.$onBuy, this.$onRedeem, this.$onCheck, this.$onClose, $composer, $changed);
                return Unit.INSTANCE;
            }
        }
    }
}
