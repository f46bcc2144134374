package com.ixlaren.drop.ui.market

import com.ixlaren.drop.market.MarketResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** Load browse page [page] after an optional debounce; page 0 replaces the list, later pages append without duplicates. */
internal suspend fun MarketViewModel.relaunchBrowse(debounceMs: Long, page: Int) {
    if (debounceMs > 0) delay(debounceMs)
    // Filters are read after the debounce, so the request uses the latest query.
    val q = _browse.value
    when (val r = repo.browse(q.query, q.tags, q.fx, q.creatorsOnly, q.kind, q.sort, page)) {
        is MarketResult.Ok -> _browse.update {
            // Existing items win on duplicate ids, e.g. ids 1,2 plus 2,3 give 1,2,3.
            val merged = if (page == 0) r.value.listings else (it.listings + r.value.listings).distinctBy { l -> l.id }
            it.copy(listings = merged, page = page, hasMore = r.value.hasMore, loading = false, error = null)
        }
        is MarketResult.Err -> _browse.update { it.copy(loading = false, error = r.message) }
    }
}
