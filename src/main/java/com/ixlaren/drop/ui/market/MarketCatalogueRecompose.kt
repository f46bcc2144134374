/*
 * Restart lambda for MarketCatalogue. It holds all the arguments of one call, and when Compose
 * restarts that scope it calls MarketCatalogue again with them and the composer it is given.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.ixlaren.drop.core.model.MarketLayout

/** Re-runs [MarketCatalogue] with the captured arguments when its scope recomposes. */
class MarketCatalogueRecompose(
        private val ui: MarketViewModel.BrowseUi,
        private val installs: MarketViewModel.Installs,
        private val layout: MarketLayout,
        private val onFilter: (MarketFilter) -> Unit,
        private val onSort: (MarketSort) -> Unit,
        private val onBack: Function0<Unit>,
        private val onRetry: Function0<Unit>,
        private val onClose: Function0<Unit>,
        private val content: (@Composable () -> Unit)?,
        private val changedFlags: Int,
) : Function2<Composer, Int, Unit> {
        override fun invoke(composer: Composer, changed: Int) {
            // The incoming changed value is ignored. Bit 0 is set on the stored flags, and the
            // result is passed through updateChangedFlags, so the re-run is forced and does not
            // skip on the captured parameters.
            MarketCatalogue(ui, installs, layout, onFilter, onSort, onBack, onRetry, onClose, content, composer, updateChangedFlags(changedFlags or 1))
        }
}
