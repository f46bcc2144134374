package com.ixlaren.drop.core.model;

/**
 * Holds no serializer accessor, unlike the other companions here.
 */
public final class MarketLayout$Companion {
}
