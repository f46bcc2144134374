package com.ixlaren.drop.ui.rules.setups;

import java.util.ArrayList;

/**
 * Value type: two rows are equal when label and chip list hold equal contents.
 */
public final class PartRow {
    public final ArrayList chips;
    public final String label;

    public PartRow(String label, ArrayList chips) {
        this.label = label;
        this.chips = chips;
    }

    /**
     * Label must not be null, or equals and hashCode throw.
     */
    public final boolean equals(Object obj) {
        return this == obj || ((obj instanceof PartRow) && this.label.equals(((PartRow) obj).label) && this.chips.equals(((PartRow) obj).chips));
    }

    /**
     * Example: label "a" (hash 97) with empty chips (hash 1) gives 1 + 97*31 = 3008.
     */
    public final int hashCode() {
        return this.chips.hashCode() + (this.label.hashCode() * 31);
    }

    public final String toString() {
        return "PartRow(label=" + this.label + ", chips=" + this.chips + ")";
    }
}
