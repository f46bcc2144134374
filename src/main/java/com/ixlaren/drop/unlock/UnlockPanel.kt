package com.ixlaren.drop.unlock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostType

/**
 * The unlock prompt: sign in (signed out only), buy, "I already bought it", the account screen
 * (link a purchase) and "maybe later".
 */
@Composable
fun UnlockPanel(
    signedIn: Boolean,
    onSignIn: () -> Unit,
    onYesBuy: () -> Unit,
    onNo: () -> Unit,
    onMaybeLater: () -> Unit,
    modifier: Modifier,
    onShareUrl: () -> Unit,
) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(FrostRadius.Rl)
            .background(DropColors.Sf)
            .border(1.dp, DropColors.Hair, FrostRadius.Rl)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Sub Control Mobile is locked", style = FrostType.value, color = DropColors.Tx)
        Text("Subscribe or buy on itch to use Sub Control Mobile", style = FrostType.body, color = DropColors.Mut)
        if (!signedIn) FrostButton("Sign in", onSignIn, fill = true)
        FrostButton("Yes, buy it", onYesBuy, fill = true, variant = if (signedIn) null else ButtonVariant.Secondary)
        FrostButton("I already bought it", onShareUrl, fill = true, variant = ButtonVariant.Secondary)
        FrostButton("No, open my account", onNo, fill = true, variant = ButtonVariant.Ghost)
        FrostButton("Maybe later", onMaybeLater, fill = true, variant = ButtonVariant.Quiet)
    }
}

/** The floating unlock window's content: the panel, with the app and the browser behind it. */
@Composable
internal fun UnlockOverlay(context: android.content.Context) {
    val state by AppGraph.onlineStore.state.collectAsState(null)
    UnlockPanel(
        signedIn = state?.signedIn == true,
        onSignIn = {
            MobileUnlock._accountRequest.value = MobileUnlock.AccountRequest.SignIn
            MobileUnlock.openApp(context)
        },
        onYesBuy = { MobileUnlock.buy(context) },
        onNo = {
            MobileUnlock._accountRequest.value = MobileUnlock.AccountRequest.GENERAL
            MobileUnlock.openApp(context)
        },
        onMaybeLater = MobileUnlock::dismiss,
        modifier = Modifier.padding(12.dp),
        onShareUrl = { MobileUnlock.confirmUnlock() },
    )
}
