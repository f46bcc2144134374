package com.ixlaren.drop.market;

import java.util.List;

public final class MarketTags {
    public final Object tags;
    public final Object fx;

    public MarketTags(List tags, List fx) {
        this.tags = tags;
        this.fx = fx;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MarketTags)) return false;
        MarketTags that = (MarketTags) o;
        return tags.equals(that.tags) && fx.equals(that.fx);
    }

    @Override
    public int hashCode() {
        // Equals 31 * tags hash + fx hash, covering the same two fields that equals compares.
        return fx.hashCode() + tags.hashCode() * 31;
    }

    @Override
    public String toString() {
        return "MarketTags(tags=" + tags + ", fx=" + fx + ")";
    }
}
