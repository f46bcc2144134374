package com.ixlaren.drop.ui.market

import com.ixlaren.drop.market.MarketResult
import kotlinx.coroutines.flow.update

/** Fetch the public profile for [username]. Applied only if the creator page is still open. */
internal suspend fun MarketViewModel.loadUser(username: String) {
    val target = username
    // A reply for a creator who is no longer open is ignored, so a slow response can't overwrite
    // another profile.
    when (val r = repo.user(target)) {
        is MarketResult.Ok -> _user.update { if (it.name == target) it.copy(loading = false, view = r.value) else it }
        is MarketResult.Err -> _user.update { if (it.name == target) it.copy(loading = false, error = r.message) else it }
    }
}

/** Fetch the next review page for [id]; append it when the open listing matches. */
internal suspend fun MarketViewModel.loadReviews(id: String) {
    val target = id
    val nextPage = reviewsPage + 1
    when (val r = repo.reviews(target, nextPage)) {
        is MarketResult.Ok -> {
            // The page counter advances only on success, so a failed fetch retries the same page
            // next time.
            reviewsPage++
            _detail.update {
                if (it.id == target) it.copy(extraReviews = it.extraReviews + r.value.reviews, reviewsHasMore = r.value.hasMore, reviewsLoading = false) else it
            }
        }
        is MarketResult.Err -> {
            _detail.update { if (it.id == target) it.copy(reviewsLoading = false) else it }
            // The error is shown even when a different listing is now open.
            notify(r.message, ok = false)
        }
    }
}

/** Fetch the detail for listing [id]. */
internal suspend fun MarketViewModel.loadDetail(id: String) {
    fetchDetail(id)
}

internal suspend fun MarketViewModel.unpublishShare(id: String) {
    when (val r = repo.unpublish(id)) {
        is MarketResult.Ok -> { notify("share removed", ok = true); loadMine(force = true) }
        is MarketResult.Err -> notify(r.message, ok = false)
    }
}
