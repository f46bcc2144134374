package com.ixlaren.drop.ui.market

/** A market sub-page over the browse root, as MarketHome's stack keys (`d:`, `u:`, `m`, `c`, `cs:`, `pn`...) decode. */
sealed interface MarketPage {
    data class Detail(val listingId: String) : MarketPage
    data class User(val name: String) : MarketPage
    data object Mine : MarketPage
    data object Catalogue : MarketPage
    data class CreatorSync(val listingId: String) : MarketPage
    data class Publish(val entry: PublishEntry) : MarketPage
}
