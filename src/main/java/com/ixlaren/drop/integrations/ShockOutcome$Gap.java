package com.ixlaren.drop.integrations;

public final class ShockOutcome$Gap implements ShockOutcome {
    /**
     * Wait in ms before another attempt. Equality and hash use only this value, so equal delays
     * compare equal.
     */
    public final long retryInMs;

    public ShockOutcome$Gap(long retryInMs) {
        this.retryInMs = retryInMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShockOutcome$Gap)) {
            return false;
        }
        ShockOutcome$Gap that = (ShockOutcome$Gap) o;
        return retryInMs == that.retryInMs;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(retryInMs);
    }

    @Override
    public final String toString() {
        return "Gap(retryInMs=" + retryInMs + ")";
    }
}
