package com.ixlaren.drop.market;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.collections.EmptyMap;
import kotlin.collections.MapsKt__MapsKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;

public abstract class CreatorSyncListings {

    public static final StateFlowImpl _known =
            FlowKt.MutableStateFlow(EmptyMap.INSTANCE);

    public static final ReadonlyStateFlow known =
            new ReadonlyStateFlow(_known);

    // merge fetched listings in; keeps entries not in `listings`
    public static void record$app_directRelease(final List<MarketListing> listings) {
        /**
         * Empty input returns early, leaving the flow value and its collectors untouched.
         */
        if (listings.isEmpty()) return;
        /**
         * Optimistic retry. The map is rebuilt from the latest value until compareAndSet wins, so
         * concurrent records are not lost.
         */
        while (true) {
            final Map cur = (Map) (_known.getValue());
            final int mapCapacity = MapsKt__MapsKt.mapCapacity(
                    CollectionsKt__IterablesKt.collectionSizeOrDefault(listings, 10));
            final int capacity = Math.max(mapCapacity, 16);
            final Map fresh = new LinkedHashMap(capacity);
            Iterator it = listings.iterator();
            while (it.hasNext()) {
                final MarketListing listing = (MarketListing) it.next();
                fresh.put(listing.id, listing.creatorSync);
            }
            // Fresh entries override known ones with the same id. A duplicate id within listings
            // keeps its last creatorSync.
            final Map next = MapsKt__MapsKt.plus(cur, fresh);
            final boolean updated = _known.compareAndSet(cur, next);
            if (updated) break;
        }
    }

}
