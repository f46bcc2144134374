/*
 * Suspending bodies that read from repo and AppGraph.onlineStore and write MarketViewModel's state
 * flows; a failed read leaves the existing values in place, except in refreshMine.
 */
package com.ixlaren.drop.ui.market

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.market.MarketResult

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

// Coroutine bodies launched from MarketViewModel.

internal suspend fun MarketViewModel.observeOnlineState() {
    // Because of distinctUntilChanged, reloadAll runs on the first true value or a change to true,
    // not on repeated true emissions.
    AppGraph.onlineStore.state.map { it.signedIn }.distinctUntilChanged().collect {
        if (it) reloadAll()
    }
}

internal suspend fun MarketViewModel.refreshEffectStats() {
    // A failed read leaves the current stats in place.
    repo.effectsStats().getOrNull()?.let { _effectStats.value = it }
}

internal suspend fun MarketViewModel.fetchHomeTask() {
    fetchHome()
}

internal suspend fun MarketViewModel.refreshMine() {
    // On success the whole MineUi is replaced; on Err only loading and error change, so the
    // previous data stays.
    when (val r = repo.mine()) {
        is MarketResult.Ok -> _mine.update { MarketViewModel.MineUi(false, true, null, r.value) }
        is MarketResult.Err ->
            _mine.update { it.copy(loading = false, error = r.message) }
    }
}

internal suspend fun MarketViewModel.refreshVocab() {
    repo.tags().getOrNull()?.let { t ->
        _vocab.value = t.tags.map { it.name }
        _fxVocab.value = t.fx.map { it.name }
    }
}

internal suspend fun MarketViewModel.refreshAll() {
    // The finally block clears _refreshing even when reloadAll throws or is cancelled.
    try { reloadAll() } finally { _refreshing.value = false }
}

internal suspend fun MarketViewModel.readMyPublicTask() {
    readMyPublic()
}

internal suspend fun MarketViewModel.reportFxAndReload() {
    // Only fall back to a bare stats read when reportFx returned false.
    if (!reportFx()) {
        loadEffectStats()
    }
}
