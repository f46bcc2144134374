/*
 * Immutable record of a model that can be downloaded, holding its label, size in megabytes and
 * source. Two instances are equal when all three of those fields match.
 */
package com.ixlaren.drop.ui.onboarding;

public final class ModelDownload {
    public final String source;
    public final String label;
    public final int sizeMb;

    /**
     * Arguments arrive in label, size, source order, which differs from the field order. Label and
     * source must be non-null, because equals and hashCode call methods on them.
     */
    public ModelDownload(String label, int sizeMb, String source) {
        this.source = source;
        this.label = label;
        this.sizeMb = sizeMb;
    }

    @Override public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModelDownload)) return false;
        ModelDownload other = (ModelDownload) o;
        if (!this.label.equals(other.label)) return false;
        if (this.sizeMb != other.sizeMb) return false;
        if (!this.source.equals(other.source)) return false;
        return true;
    }

    @Override public final int hashCode() {
        int result = this.label.hashCode();
        result = 31 * result + this.sizeMb;
        result = 31 * result + this.source.hashCode();
        // A fixed string is mixed into the hash. It is the same for every instance, so equal
        // objects still get equal hashes.
        result = 31 * result + "AGPL-3.0".hashCode();
        return result;
    }

    @Override public final String toString() {
        return "ModelDownload(label=" + this.label + ", sizeMb=" + this.sizeMb + ", source=" + this.source + ", licence=AGPL-3.0)";
    }
}
