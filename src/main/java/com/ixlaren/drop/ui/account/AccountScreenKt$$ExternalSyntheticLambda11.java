package com.ixlaren.drop.ui.account;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * One renderer for the account frames and tabs, picked by classId on each call.
 */
public final class AccountScreenKt$$ExternalSyntheticLambda11 implements Function2 {
    public final int classId;
    public final AccountViewModel viewModel;

    public AccountScreenKt$$ExternalSyntheticLambda11(AccountViewModel accountViewModel, int i, int classId) {
        this.classId = classId;
        this.viewModel = accountViewModel;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        ComposerImpl composer = (ComposerImpl) obj;
        ((Integer) obj2).intValue();
        // The caller's change flags are ignored, and every branch gets the same fixed flags.
        int changed = AnchoredGroupPath.updateChangedFlags(1);
        // Which account frame or tab this lambda renders.
        switch (this.classId) {
            case 0:
                AccountImagesKt.SignInFrame(this.viewModel, composer, changed);
                break;
            case 1:
                AccountCreatorsTabKt.CreatorsTab(this.viewModel, composer, changed);
                break;
            case 2:
                AccountImagesKt.SubscriptionTab(this.viewModel, composer, changed);
                break;
            case 3:
                AccountImagesKt.DiscordTab(this.viewModel, composer, changed);
                break;
            // Any classId outside 0 to 3 shows the profile tab.
            default:
                AccountImagesKt.ProfileTab(this.viewModel, composer, changed);
                break;
        }
        return Unit.INSTANCE;
    }
}
