package com.ixlaren.drop.market;

import java.util.List;

public final class UserView {
    public final PublicProfile profile;
    public final Object listings;

    public UserView(PublicProfile profile, List listings) {
        this.profile = profile;
        this.listings = listings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserView)) return false;
        UserView that = (UserView) o;
        return profile.equals(that.profile) && listings.equals(that.listings);
    }

    @Override
    public int hashCode() {
        // Equals 31 * profile hash + listings hash. Both must be non-null, as equals also
        // dereferences them.
        return listings.hashCode() + profile.hashCode() * 31;
    }

    @Override
    public String toString() {
        return "UserView(profile=" + profile + ", listings=" + listings + ")";
    }
}
