/*
 * Outcome of a verification: either verified with an optional token, or cancelled.
 */
package com.ixlaren.drop.ui.market

sealed interface MarketVerificationResult {
    data class Verified(val token: String?) : MarketVerificationResult
    data object Cancelled : MarketVerificationResult
}
