package com.ixlaren.drop.market;

import java.util.ArrayList;

public final class SequenceMergeOutcome {
    public final ArrayList added;
    public final ArrayList renamed;
    public final ArrayList skipped;
    public final int mirrors;

    /**
     * Lists are kept by reference. Changing them afterwards changes equals, hashCode and toString
     * results.
     */
    public SequenceMergeOutcome(ArrayList added, ArrayList renamed, ArrayList skipped, int mirrors) {
        this.added = added;
        this.renamed = renamed;
        this.skipped = skipped;
        this.mirrors = mirrors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SequenceMergeOutcome)) return false;
        SequenceMergeOutcome that = (SequenceMergeOutcome) o;
        return added.equals(that.added) && renamed.equals(that.renamed) && skipped.equals(that.skipped) && mirrors == that.mirrors;
    }

    @Override
    public int hashCode() {
        // Hash order is added, renamed, skipped, then mirrors, the same fields that equals checks.
        int result = added.hashCode() * 31;
        result = (renamed.hashCode() + result) * 31;
        result = (skipped.hashCode() + result) * 31;
        return Integer.hashCode(mirrors) + result;
    }

    @Override
    public String toString() {
        return "SequenceMergeOutcome(added=" + added + ", renamed=" + renamed + ", skipped=" + skipped + ", mirrors="
                + mirrors + ")";
    }
}
