package com.ixlaren.drop.core.model

/** How the marketplace lists its entries. */
enum class MarketLayout {
    Gallery,
    Grid,
    List,
    ;

    /**
     * Holds no serializer accessor, unlike the other companions here.
     */
    companion object
}
