package com.ixlaren.drop.ui.market

/**
 * As a data class, two navs with equal page and arg compare equal.
 */
data class MarketNav(val page: String, val arg: String)
