package com.ixlaren.drop.market;

import java.util.List;

public final class ReviewsPage {
    public final Object reviews;
    public final boolean hasMore;

    public ReviewsPage(List reviews, boolean hasMore) {
        this.reviews = reviews;
        this.hasMore = hasMore;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReviewsPage)) return false;
        ReviewsPage that = (ReviewsPage) o;
        return reviews.equals(that.reviews) && hasMore == that.hasMore;
    }

    @Override
    public int hashCode() {
        // Equals 31 * reviews hash + hasMore hash, so pages that compare equal also hash alike.
        return Boolean.hashCode(hasMore) + reviews.hashCode() * 31;
    }

    @Override
    public String toString() {
        return "ReviewsPage(reviews=" + reviews + ", hasMore=" + hasMore + ")";
    }
}
