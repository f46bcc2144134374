/*
 * Pairs a market toast's text with a Boolean ok flag.
 */
package com.ixlaren.drop.ui.market

data class MarketToast(val text: String, val ok: Boolean)
