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
