package com.ixlaren.drop.ui.market

import androidx.compose.foundation.Image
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
 * Without an explicit subtitle, blank owner or version parts are dropped and the rest joined:
 * owner blank, version "2.0" gives "v2.0". If both are blank, the subtitle is null.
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
  // A fixed locale keeps the uppercase banner title the same on every device language.
  val label = if (size == CoverSize.Banner) listing.title.uppercase(Locale.US) else listing.title.coverInitials()
  val artwork = rememberRemoteImage(listing.bannerUrl)
  val bitmap = artwork.value
  Cover(
    label = label,
    seed = listing.id,
    modifier = modifier,
    size = size,
    imageUrl = listing.bannerUrl,
    overlay = if (bitmap != null) {
      {
        // The overlay exists only once the bitmap has loaded, so the initials show until then.
        // Crop fills the cover and trims edges instead of letterboxing.
        Image(
          bitmap.asImageBitmap(),
          contentDescription = null,
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.Crop,
        )
      }
    } else null,
  )
}

/** Tier, sync or supporter, and sequence tags for a listing. */
@Composable
fun MarkerTags(listing: MarketListing) {
  listing.complexityTier?.let { Tag(it, tone = tierTone(it)) }
  when {
    // `when` stops at the first match, so a sync listing never also shows the supporter tag.
    listing.creatorSync -> Tag("sync", tone = Tone.Acc)
    listing.needsSupporter -> Tag("supporter", tone = Tone.Warn)
  }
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
) = Avatar(
  label = name.ifBlank { "?" }.coverInitials(),
  seed = name,
  modifier = modifier,
  size = size,
  onClick = onClick,
  accessibilityLabel = label,
)

// ----- Browse -----

@Composable
fun MarketBrowseTab(
  model: MarketViewModel,
  onOpenListing: (MarketListing) -> Unit,
  onOpenEffects: (() -> Unit)?,
) {
  val browse by model.browse.collectAsState()
  val installed by model.installs.collectAsState()
  val layout by model.layout.collectAsState()
  val effects by rememberEffectCatalog()
  val stats by model.effectStats.collectAsState()
  val effectTest = rememberEffectTest(model::notify)
  // Holds the id of the effect whose sheet is open; null means no sheet.
  var effectSheet by remember { mutableStateOf<String?>(null) }
  // Keyed on Unit, this runs once when the tab enters composition, not on every recomposition.
  LaunchedEffect(Unit) { model.marketHomeEffect() }

  // Effects are only mixed into a plain text search over all listings.
  val matchedEffects = remember(effects, browse.kind, browse.query, browse.tags, browse.fx, browse.creatorsOnly, browse.supporterOnly) {
    // Supporter-only narrows the strip to premium effects rather than hiding it. Every browse
    // field read here must also be a remember key, or the matches go stale.
    if (browse.kind != MarketRepository.BrowseKind.All || browse.query.isBlank() || browse.tags.isNotEmpty() || browse.fx.isNotEmpty() || browse.creatorsOnly) emptyList()
    else effects.filter { it.matchesEffect(browse.query) && (!browse.supporterOnly || it.premium) }
  }

  MarketCatalogue(
    state = browse,
    installed = installed,
    layout = layout,
    onLayoutChange = model::setLayout,
    onOpenListing = onOpenListing,
    onRetry = model::retryBrowse,
    onClearFilters = model::clearFilters,
    onLoadMore = model::loadMore,
    header = if (matchedEffects.isEmpty()) null else {
      {
        // Without an effects screen callback, "View all" switches the browse kind to effects
        // instead.
        MarketSection(
          title = "Effects",
          subtitle = "Live curves and renderers",
          action = "View all",
          onAction = onOpenEffects ?: { model.selectKind(MarketRepository.BrowseKind.Effect) },
        ) {
          Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(Sp.s2),
          ) {
            // The strip shows at most six effects; the rest are reached through "View all".
            matchedEffects.take(6).forEach { effect ->
              MarketTile(
                title = effect.title,
                modifier = Modifier.width(142.dp).clickable { effectSheet = effect.id },
                onClick = { effectSheet = effect.id },
                onTest = { effectTest(effect) },
                subtitle = "by ${effect.author}",
                marker = MarketMarker.Effect(effect.swatch.map(Color::parseHex), effectMarkerKind(effect)),
                badge = if (effect.premium) CardBadge("Supporter") else null,
                installed = false,
                stats = stats[effect.id]?.toEffectTileStats(),
              )
            }
          }
        }
      }
    },
  )

  // Dismissing the sheet clears the id, which removes the host from composition.
  effectSheet?.let { id ->
    MarketEffectSheetHost(model, id) { effectSheet = null }
  }
}
