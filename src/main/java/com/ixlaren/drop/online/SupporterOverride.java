/*
 * Immutable pair of flags, allowed and on, compared, hashed and printed by value.
 */
package com.ixlaren.drop.online;

public final class SupporterOverride {
    public final boolean allowed;
    public final boolean on;

    public SupporterOverride(boolean allowed, boolean on) {
        this.allowed = allowed;
        this.on = on;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SupporterOverride)) {
            return false;
        }
        SupporterOverride supporterOverride = (SupporterOverride) obj;
        return this.allowed == supporterOverride.allowed && this.on == supporterOverride.on;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Combines allowed*31 + on using the same two fields as equals, so equal overrides always
        // share a hash.
        return Boolean.hashCode(this.on) + (Boolean.hashCode(this.allowed) * 31);
    }

    @Override // java.lang.Object
    public String toString() {
        return "SupporterOverride(allowed=" + this.allowed + ", on=" + this.on + ")";
    }
}
