/*
 * Immutable value holding three feature flags, with equality, hashing and text all built from
 * every flag.
 */
package com.ixlaren.drop.online;

public final class EntitlementFeatures {
    public final boolean audioEffects;
    public final boolean premiumEffects;
    public final boolean voiceDetections;

    /**
     * The parameter order (voiceDetections, audioEffects, premiumEffects) differs from the field
     * declaration order, so callers must pass arguments positionally in this order.
     */
    public EntitlementFeatures(boolean voiceDetections, boolean audioEffects, boolean premiumEffects) {
        this.voiceDetections = voiceDetections;
        this.audioEffects = audioEffects;
        this.premiumEffects = premiumEffects;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EntitlementFeatures)) {
            return false;
        }
        EntitlementFeatures entitlementFeatures = (EntitlementFeatures) obj;
        return this.voiceDetections == entitlementFeatures.voiceDetections && this.audioEffects == entitlementFeatures.audioEffects && this.premiumEffects == entitlementFeatures.premiumEffects;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Expands to (v*31 + a)*31 + p over the flags' Boolean hashes, using the same three fields
        // as equals so equal values hash alike.
        return Boolean.hashCode(this.premiumEffects) + (Boolean.hashCode(this.voiceDetections) * 31 + Boolean.hashCode(this.audioEffects)) * 31;
    }

    @Override // java.lang.Object
    public String toString() {
        return "EntitlementFeatures(voiceDetections=" + this.voiceDetections + ", audioEffects=" + this.audioEffects + ", premiumEffects=" + this.premiumEffects + ")";
    }
}
