package com.ixlaren.drop.ui.market

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.theme.DropColors
import java.util.Locale

/** The empty catalogue's picture: the market mark, faint. */
@Composable
fun MarketEmptyMotif(modifier: Modifier = Modifier) {
    Icon(FrostIcons.marketplace, null, modifier, tint = DropColors.Faint)
}

/** A listing's rating and installs, and its size unless [compact]. */
@Composable
fun CatalogueStats(listing: MarketListing, compact: Boolean) {
    // An unrated listing shows a dash rather than 0.0.
    CatalogueStat(FrostIcons.star, if (listing.ratingCount > 0) String.format(Locale.US, "%.1f", listing.ratingAvg) else "\u2013", "rating")
    CatalogueStat(FrostIcons.download, fmtCount(listing.downloads), "installs")
    if (!compact) CatalogueStat(FrostIcons.layers, fmtBytes(listing.sizeBytes), "size")
}
