package com.ixlaren.drop.market

sealed class MarketResult {
    data class Ok(val value: Any?) : MarketResult()
    data class Err(val status: Int, val code: String?, val message: String) : MarketResult()

    /**
     * Null for any Err, and also for an Ok holding null.
     */
    fun getOrNull(): Any? = (this as? Ok)?.value
}
