/*
 * Holds an outcome as either a value or an error with status and message.
 */
package com.ixlaren.drop.market

sealed class MarketResult<out T> {
    data class Ok<out T>(val value: T) : MarketResult<T>()
    data class Err(val status: Int = 0, val error: String? = null, val message: String) : MarketResult<Nothing>()

    /**
     * Err yields null.
     */
    fun getOrNull(): T? = (this as? Ok)?.value
}
