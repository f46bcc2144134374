package com.ixlaren.drop.market

import com.ixlaren.drop.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

// ListingUpdateCheck — the single, de-duplicated source of "how many of my
// installed toys have a newer build on the market?".
//
// In-flight coalescing: while a check is running, further callers await the
// SAME Deferred instead of starting their own request. Once the shared fetch
// has completed, a later caller starts a fresh request so the number keeps up
// with installs/uninstalls.
object ListingUpdateCheck {
    private val market by lazy { MarketRepository(AppGraph.dropApi, AppGraph.onlineStore, AppGraph.profileRepository) }
    private val flight = Any()
    private var runs: Deferred<MarketResult<List<ListingUpdate>>>? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    suspend fun run(): MarketResult<List<ListingUpdate>> {
        val deferred = synchronized(flight) {
            // Only a still-running fetch is shared. A completed or failed one starts a new
            // request, and a failed shared fetch throws from await for every caller waiting on it.
            runs?.takeIf { it.isActive } ?: scope.async {
                market.updatesAvailable()
            }.also { runs = it }
        }
        return deferred.await()
    }
}
