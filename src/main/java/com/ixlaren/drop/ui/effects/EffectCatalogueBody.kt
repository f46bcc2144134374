package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.ui.market.EffectShelfRow
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.market.rememberEffectTest
import com.ixlaren.drop.ui.market.toggleInstall

/**
 * The first three of the library effects [slugs] name (by name or the desktop id the market counts
 * them under), as the market's effect rows; a row's tap hands its index and effect name to
 * [onRowClick].
 */
@Composable
fun EffectCatalogueBody(slugs: List<String>, model: MarketViewModel, onRowClick: (Int, String) -> Unit) {
    val catalogue by rememberEffectCatalog()
    val stats by model.effectStats.collectAsState()
    val test = rememberEffectTest { model.notify(it, false) }
    val rows = slugs.mapNotNull { slug -> catalogue.firstOrNull { it.name == slug || EffectIds.toDesktop(it.name) == slug } }
        .distinctBy { it.name }.take(3)
    Column {
        rows.forEachIndexed { i, effect ->
            EffectShelfRow(effect, stats, { onRowClick(i, effect.name) }, { test(effect) }, { model.toggleInstall(effect) })
        }
    }
}
