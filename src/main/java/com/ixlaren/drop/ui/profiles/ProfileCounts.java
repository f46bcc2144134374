/*
 * Immutable value holding three int counts, whose equality, hashing and text all use every field,
 * so instances with the same counts compare equal and hash alike.
 */
package com.ixlaren.drop.ui.profiles;

/** Counts of levels, rules and sequences in a profile. */
public final class ProfileCounts {
    public final int levels;
    public final int rules;
    public final int sequences;

    public ProfileCounts(int levels, int rules, int sequences) {
        this.levels = levels;
        this.rules = rules;
        this.sequences = sequences;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A null argument fails this instanceof test, so equals(null) returns false.
        if (!(other instanceof ProfileCounts)) {
            return false;
        }
        ProfileCounts counts = (ProfileCounts) other;
        if (levels != counts.levels) {
            return false;
        }
        if (rules != counts.rules) {
            return false;
        }
        return sequences == counts.sequences;
    }

    @Override
    public final int hashCode() {
        // Each earlier field is folded in and multiplied by 31; for counts 1, 2, 3 this gives 31,
        // then (2 + 31) * 31 = 1023, then 3 + 1023 = 1026.
        int result = Integer.hashCode(levels) * 31;
        result = (Integer.hashCode(rules) + result) * 31;
        return Integer.hashCode(sequences) + result;
    }

    @Override
    public final String toString() {
        // For counts 1, 2, 3 this yields ProfileCounts(levels=1, rules=2, sequences=3).
        return new StringBuilder("ProfileCounts(levels=").append(levels)
                .append(", rules=").append(rules)
                .append(", sequences=").append(sequences)
                .append(")").toString();
    }
}
