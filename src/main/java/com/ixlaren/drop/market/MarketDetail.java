package com.ixlaren.drop.market;

import ai.onnxruntime.OrtUtil$$ExternalSyntheticOutline0;

import java.util.List;

public final class MarketDetail {
    public final MarketListing listing;
    public final String description;
    public final String setup;
    public final Object reviews;
    public final boolean reviewsHasMore;
    public final Object assets;
    public final Object moreFromCreator;
    public final Object similar;

    /**
     * Lists are stored as given, not copied, so later changes to them show in equals, hashCode and
     * toString.
     */
    public MarketDetail(MarketListing listing, String description, String setup, List reviews, boolean reviewsHasMore, List assets, List moreFromCreator, List similar) {
        this.listing = listing;
        this.description = description;
        this.setup = setup;
        this.reviews = reviews;
        this.reviewsHasMore = reviewsHasMore;
        this.assets = assets;
        this.moreFromCreator = moreFromCreator;
        this.similar = similar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MarketDetail)) return false;
        MarketDetail that = (MarketDetail) o;
        // Every field except reviewsHasMore must be non-null, because equals and hashCode call
        // methods on them unguarded.
        return listing.equals(that.listing) && description.equals(that.description) && setup.equals(that.setup) && reviews.equals(that.reviews) && reviewsHasMore == that.reviewsHasMore && assets.equals(that.assets) && moreFromCreator.equals(that.moreFromCreator) && similar.equals(that.similar);
    }

    @Override
    public int hashCode() {
        // Fields enter the hash in constructor order. Keep hashCode and equals covering the same
        // fields when adding one.
        int result = listing.hashCode() * 31;
        result = OrtUtil$$ExternalSyntheticOutline0.m(description, result, 31);
        result = OrtUtil$$ExternalSyntheticOutline0.m(setup, result, 31);
        result = OrtUtil$$ExternalSyntheticOutline0.m((reviews.hashCode() + result) * 31, 31, reviewsHasMore);
        result = (assets.hashCode() + result) * 31;
        result = (moreFromCreator.hashCode() + result) * 31;
        return similar.hashCode() + result;
    }

    @Override
    public String toString() {
        return "MarketDetail(listing=" + listing + ", description=" + description + ", setup=" + setup + ", reviews="
                + reviews + ", reviewsHasMore=" + reviewsHasMore + ", assets=" + assets + ", moreFromCreator="
                + moreFromCreator + ", similar=" + similar + ")";
    }
}
