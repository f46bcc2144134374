/*
 * Builds the support screen as one scrolling column: account status under a wordmark, a fixed list
 * of perks, a way to become a supporter, and help contacts. Account data comes from
 * AppGraph.accountManager, whose entitlements and sign-in flows are collected into Compose state,
 * so the screen recomposes whenever either one changes. Which support section appears depends on
 * whether the entitlements offer an available checkout to a user who is not premium. All outside
 * pages are opened through openSite, which passes the address to the system as a view intent.
 */
package com.ixlaren.drop.ui.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.online.subscriptionSummary
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostType
import com.ixlaren.drop.ui.theme.Unbounded

// perks listed under the pricing label
val BENEFITS: List<Pair<ImageVector, String>> = listOf(
    FrostIcons.user to "Have your manual triggers fired by friends over the internet",
    FrostIcons.mic to "Trigger and clear effects by saying mantras or words",
    FrostIcons.volume to "Trigger effects when you say or hear specific words",
    FrostIcons.sparkle to "more coming soon",
)

/**
 * Trailing marker for rows that leave the app; its null content description means screen readers
 * skip it.
 */
@Composable
fun ExternalGlyph() {
    Icon(
        FrostIcons.external,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = DropColors.Mut,
    )
}

@Composable
fun SupportScreen(onOpenSubscription: () -> Unit) {
    val context = LocalContext.current
    val account by AppGraph.accountManager.entitlements.state.collectAsState()
    // Starts as false and changes only after isSignedIn emits, so a signed-in user briefly sees
    // the signed-out text on the first frame.
    val signedIn by produceState(initialValue = false) {
        AppGraph.accountManager.isSignedIn.collect { value = it }
    }
    // itch checkout is offered only when it is available and the user isn't premium yet
    val itch = account?.itch?.takeIf { it.available && account?.premium != true }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 26.dp, bottom = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SupportWordmark()
            Spacer(Modifier.height(6.dp))
            Text(
                text = when {
                    !signedIn -> "not signed in"
                    // account is read through a delegate, so Kotlin can't smart-cast it after this
                    // null check; the else branch still runs only when it is non-null, which is
                    // why the !! cannot throw.
                    account == null -> "checking…"
                    else -> subscriptionSummary(account!!)
                },
                style = FrostSans.styles.note,
                color = DropColors.Mut,
            )
        }

        SectionLabel("pay what you want from $2.50 per month")
        FrostRows {
            // Only index 0 gets first = true, so with the four entries in BENEFITS just the user
            // row is marked first.
            BENEFITS.forEachIndexed { index, (icon, text) ->
                FrostRow(
                    modifier = Modifier.fillMaxWidth(),
                    icon = icon,
                    title = text,
                    first = index == 0,
                )
            }
        }

        // premium is compared with != true, so a null premium counts as not premium: available =
        // true with premium = null still shows these rows.
        if (itch != null) {
            SectionLabel("become a supporter")
            FrostRows {
                FrostRow(
                    modifier = Modifier.fillMaxWidth(),
                    icon = FrostIcons.heart,
                    title = "Pay what you want",
                    subtitle = "choose your own price on itch.io",
                    trailing = { ExternalGlyph() },
                    onClick = { openSite(context, itch.buyUrl) },
                )
                // This row calls the caller's callback instead of opening a page, so the caller
                // decides where it navigates.
                FrostRow(
                    modifier = Modifier.fillMaxWidth(),
                    icon = FrostIcons.user,
                    title = "My account",
                    subtitle = "manage the subscription in the app",
                    trailing = { ExternalGlyph() },
                    onClick = onOpenSubscription,
                )
            }
        } else {
            Spacer(Modifier.height(16.dp))
            // Shown whenever itch is null, which includes entitlements still loading (account
            // null), checkout unavailable, or a user who is already premium.
            FrostButton(
                "Become a supporter",
                { openSite(context, "https://support.example/supporter") },
                Modifier.fillMaxWidth(),
                ButtonVariant.Primary,
                ButtonSize.Big,
                FrostIcons.heart,
                true,
            )
        }

        SectionLabel("get help")
        FrostRows {
            FrostRow(
                modifier = Modifier.fillMaxWidth(),
                icon = FrostIcons.external,
                title = "support.example/help",
                subtitle = "website",
                trailing = { ExternalGlyph() },
                active = true,
                onClick = { openSite(context, "https://support.example/help") },
            )
            FrostRow(
                modifier = Modifier.fillMaxWidth(),
                icon = FrostIcons.external,
                title = "support_desk",
                subtitle = "discord",
                trailing = { Text("@", style = FrostType.mono, color = DropColors.Mut) },
                active = true,
            )
        }
    }
}

@Composable
fun SupportWordmark() {
    // The accent style wraps only the final period; the rest of the wordmark uses the Text color
    // DropColors.Tx.
    val accent = androidx.compose.ui.text.SpanStyle(color = DropColors.Acc)
    val text = androidx.compose.ui.text.buildAnnotatedString {
        append("SUB CONTROL")
        withStyle(accent) { append(".") }
    }
    // At 30sp, a letter spacing of 0.22em adds about 6.6sp after each character. maxLines = 1
    // keeps the wordmark on a single line on narrow screens.
    Text(
        text = text,
        style = FrostType.display.copy(
            fontFamily = Unbounded,
            fontWeight = FontWeight.Bold,
            fontSize = 30.sp,
            letterSpacing = 0.22.em,
        ),
        color = DropColors.Tx,
        maxLines = 1,
    )
}

fun openSite(context: Context, url: String) {
    // Any exception from startActivity is caught and discarded, for example when no app can handle
    // the URL. In that case the tap simply does nothing and the screen does not crash.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
