package com.ixlaren.drop.integrations;

public final class ShockOutcome$Unavailable implements ShockOutcome {
    public static final ShockOutcome$Unavailable INSTANCE = new ShockOutcome$Unavailable();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShockOutcome$Unavailable)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fixed hash, because equals treats every Unavailable instance as the same value.
        return 4346129;
    }

    @Override
    public final String toString() {
        return "Unavailable";
    }
}
