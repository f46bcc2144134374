/*
 * Shows the support rows. Subscribe and Buy once always show, each with a button wired to the
 * given callback. An itch.io status row is added only when certain conditions are met.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composable

import com.ixlaren.drop.online.ItchState
import com.ixlaren.drop.online.itchSummary
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow

/** Support rows: subscribe, buy once and, when the itch.io account is
 *  available and relevant, its purchase status. */
@Composable
internal fun ItchRowsLambda(
    owned: Boolean,
    downloadKey: String?,
    itch: ItchState?,
    itchUser: String,
    onSubscribe: () -> Unit,
    onBuyOnce: () -> Unit,
    onLink: () -> Unit,
    linking: Boolean
) {
    FrostRow(
        "Subscribe",
        subtitle = "pay what you want from \$2.50 per month",
        icon = FrostIcons.heart,
        accent = true,
        trailing = { ItchActionButton(onClick = onSubscribe) },
        divider = true
    )
    FrostRow(
        "Buy once",
        subtitle = "\$10 on itch.io",
        icon = FrostIcons.download,
        accent = true,
        trailing = { ItchActionButton(onClick = onBuyOnce) }
    )
    // The status row needs a purchase (owned or holding a download key) and also an itch state
    // that reports itself available.
    if ((owned || downloadKey != null) && itch != null && itch.available) {
        // With no download key and no linked account, the subtitle says no purchase was found for
        // itchUser. Otherwise itchSummary describes the state. The button shows busy while
        // linking.
        FrostRow(
            "itch.io",
            subtitle = if (downloadKey == null && !itch.linked) "no purchase for $itchUser"
            else itchSummary(itch, downloadKey),
            icon = FrostIcons.link,
            trailing = { ItchActionButton(onClick = onLink, busy = linking) }
        )
    }
}
