package com.ixlaren.drop.ui.market

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred

/** Cere verificarea înainte de publicare; cel mult o cerere în curs. */
internal class MarketPublishVerification {
    /** Cererea de verificare în curs. */
    private var pending: CompletableDeferred<MarketVerificationResult>? = null

    var showing by mutableStateOf(false)
        private set

    /** Când e false, cererile noi sunt anulate imediat. */
    var active = true

    suspend fun request(): MarketVerificationResult {
        // A second request while one is pending is cancelled and leaves the first in place.
        if (!active || pending != null) return MarketVerificationResult.Cancelled
        val deferred = CompletableDeferred<MarketVerificationResult>()
        pending = deferred
        showing = true
        return try {
            deferred.await()
        } finally {
            // Only the request that owns the state clears it.
            if (pending === deferred) {
                pending = null
                showing = false
            }
        }
    }

    /** The challenge passed: the pending request goes on with [token]. */
    fun onToken(token: String?) {
        pending?.complete(MarketVerificationResult.Verified(token))
    }

    /** The challenge was closed: the pending request is cancelled. */
    fun dismiss() {
        pending?.complete(MarketVerificationResult.Cancelled)
    }
}
