// Project code (the unlock prompt host) filed under a library path; it declares its own package so
// it never stands in for androidx.arch.core.executor.TaskExecutor.
package com.ixlaren.drop.unlock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.ixlaren.drop.online.OnlineStore.OnlineState
import com.ixlaren.drop.unlock.MobileUnlock
import com.ixlaren.drop.unlock.MobileUnlock.AccountRequest
import com.ixlaren.drop.unlock.UnlockPanel

/** Shows the unlock panel while an unlock prompt is pending and the user isn't premium. */
@Composable
fun UnlockPromptHost(
    state: OnlineState?,
    onOpenAccount: (AccountRequest) -> Unit,
    onOpenSupport: () -> Unit,
    onMessage: (String?) -> Unit,
    modifier: Modifier,
) {
    val ctx = LocalContext.current
    val prompt by MobileUnlock.prompt.collectAsState()
    val request by MobileUnlock.accountRequest.collectAsState()
    // Clear the message line once when the host enters composition.
    LaunchedEffect(Unit) { onMessage(null) }
    // Route each account request to the account screen.
    LaunchedEffect(request) {
        // A null request does nothing. The effect restarts only when the request value changes.
        val r = request ?: return@LaunchedEffect
        onOpenAccount(r)
    }
    // Mirrors the signed-in state into remembered state, starting from the current one.
    val currentSignedIn = state?.signedIn
    // The initializer runs once, and the effect below copies in later changes.
    val signedOutAtOpen = remember { mutableStateOf(currentSignedIn) }
    LaunchedEffect(currentSignedIn) { signedOutAtOpen.value = currentSignedIn }
    // The effects above come before this return, so they stay active while the panel is hidden.
    // The panel shows only for a pending prompt with a known, non-premium state.
    if (!prompt || state == null || state.premium) return
    val signedIn = state.signedIn
    UnlockPanel(
        signedIn = signedIn,
        onSignIn = {
            if (ctx is android.app.Activity) MobileUnlock.beginGoogleSignIn(ctx, context = "unlock-prompt")
        },
        onYesBuy = { MobileUnlock.startCheckout(ctx) },
        onNo = { onOpenAccount(AccountRequest.GENERAL) },
        onMaybeLater = MobileUnlock::dismiss,
        modifier = modifier,
        onShareUrl = MobileUnlock::alreadyBought,
    )
}
