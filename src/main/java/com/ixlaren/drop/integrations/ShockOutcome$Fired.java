package com.ixlaren.drop.integrations;

public final class ShockOutcome$Fired implements ShockOutcome {
    /**
     * Shared instance. equals still accepts any Fired, so every instance shares one fixed hash.
     */
    public static final ShockOutcome$Fired INSTANCE = new ShockOutcome$Fired();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShockOutcome$Fired)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 1404120687;
    }

    @Override
    public final String toString() {
        return "Fired";
    }
}
