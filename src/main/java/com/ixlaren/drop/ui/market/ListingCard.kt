/*
 * Composables that render marketplace listings and avatars. ListingCard fills a MarketCard with
 * the listing's title, a derived subtitle, a ListingCover as its marker and, when showTags is set,
 * MarkerTags as its badge. ListingCover stacks a remotely fetched banner over a generated cover,
 * and MarketAvatar passes a name's initials and seed to Avatar.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.ListingKind
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.market.needsSupporter
import com.ixlaren.drop.ui.components.Avatar
import com.ixlaren.drop.ui.components.Cover
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.components.MarketCard
import com.ixlaren.drop.ui.components.Tag
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.rememberRemoteImage
import com.ixlaren.drop.ui.effects.rememberEffectCatalog
import java.util.Locale

/**
 * A caller's subtitle wins; otherwise non-blank owner and version are joined, so owner "studio"
 * and version "2.1" give "studio · v2.1", and when both are blank the empty join becomes null.
 */
@Composable
fun ListingCard(
  listing: MarketListing,
  onOpen: () -> Unit,
  modifier: Modifier,
  subtitle: String? = null,
  showTags: Boolean = true,
) = MarketCard(
  title = listing.title,
  modifier = modifier,
  subtitle = subtitle
    ?: listOfNotNull(listing.owner.takeIf { it.isNotBlank() }, listing.version.takeIf { it.isNotBlank() }?.let { "v$it" })
      .joinToString(" · ").takeIf { it.isNotBlank() },
  onClick = onOpen,
  marker = { ListingCover(listing) },
  badge = if (showTags) { { MarkerTags(listing) } } else null,
)

/** Listing artwork: the remote banner once loaded, drawn over generated initials. */
@Composable
fun ListingCover(
  listing: MarketListing,
  modifier: Modifier = Modifier,
  size: CoverSize = CoverSize.S,
) {
  // Banner size shows the whole title uppercased; smaller sizes show coverInitials. Locale.US
  // keeps the uppercasing the same on every device locale.
  val label = if (size == CoverSize.Banner) listing.title.uppercase(Locale.US) else coverInitials(listing.title)
  val artwork = rememberRemoteImage(listing.bannerUrl.orEmpty())
  // Until the artwork state holds a bitmap, only the generated Cover is visible.
  val bitmap = artwork.value
  Box(modifier) {
    // Cover is drawn first and sets the Box size, so the image added after it lies on top.
    Cover(label, listing.title, Modifier, size)
    if (bitmap != null) {
      run {
        // matchParentSize with Crop fills exactly the area Cover occupies, trimming the banner
        // rather than stretching it.
        Image(
          bitmap.asImageBitmap(),
          contentDescription = null,
          modifier = Modifier.matchParentSize(),
          contentScale = ContentScale.Crop,
        )
      }
    }
  }
}

/** Tier, sync or supporter, and sequence tags for a listing. */
@Composable
fun MarkerTags(listing: MarketListing) {
  // The tier tag appears only when complexityTier is non-null, coloured by tierTone.
  listing.complexityTier?.let { Tag(it, tone = tierTone(it)) }
  when {
    // The first true branch wins, so a listing that is both creator-synced and needs a supporter
    // shows only "sync".
    listing.creatorSync -> Tag("sync", tone = Tone.Acc)
    listing.needsSupporter -> Tag("supporter", tone = Tone.Warn)
  }
  // This check is independent of the ones above, so a sequence can carry up to three tags.
  if (listing.kind == ListingKind.Sequence) {
    Tag("sequence")
  }
}

/** Generated circular marketplace avatar. */
@Composable
fun MarketAvatar(
  name: String,
  label: String?,
  modifier: Modifier = Modifier,
  size: Dp,
  onClick: (() -> Unit)? = null,
  url: String? = null,
) = Avatar(
  label = coverInitials(name.ifBlank { "?" }),
  seed = name,
  modifier = modifier,
  size = size,
  onClick = onClick,
  accessibilityLabel = label,
  avatarUrl = url,
)
