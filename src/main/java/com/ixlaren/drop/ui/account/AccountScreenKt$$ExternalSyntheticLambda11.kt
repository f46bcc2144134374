package com.ixlaren.drop.ui.account

import androidx.compose.runtime.Composable

/**
 * One renderer for the account frames and tabs, picked by classId.
 */
@Composable
internal fun AccountScreenLambda11(viewModel: AccountViewModel, classId: Int) {
    // Which account frame or tab this renders.
    when (classId) {
        0 -> SignInFrame(viewModel)
        1 -> CreatorsTab(viewModel)
        2 -> SubscriptionTab(viewModel)
        3 -> DiscordTab(viewModel)
        // Any classId outside 0 to 3 shows the profile tab.
        else -> ProfileTab(viewModel)
    }
}
