package com.ixlaren.drop.market;

import ai.onnxruntime.OrtUtil$$ExternalSyntheticOutline0;

import java.util.List;

public final class BrowsePage {
    public final Object listings;
    public final int page;
    public final boolean hasMore;

    public BrowsePage(List listings, int page, boolean hasMore) {
        this.listings = listings;
        this.page = page;
        this.hasMore = hasMore;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BrowsePage)) return false;
        BrowsePage that = (BrowsePage) o;
        // listings must be non-null, because equals, hashCode and toString use it without a null
        // check.
        return listings.equals(that.listings) && page == that.page && hasMore == that.hasMore;
    }

    @Override
    public int hashCode() {
        // The hash covers the same three fields that equals compares, so equal pages hash alike.
        int result = listings.hashCode() * 31;
        result = OrtUtil$$ExternalSyntheticOutline0.m(page, result, 31);
        return Boolean.hashCode(hasMore) + result;
    }

    @Override
    public String toString() {
        return OrtUtil$$ExternalSyntheticOutline0.m(new StringBuilder("BrowsePage(listings=").append(listings)
                .append(", page=").append(page).append(", hasMore="), hasMore, ")");
    }
}
