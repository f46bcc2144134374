/*
 * Two reasons a session is locked: a stateless singleton for the auto-off case, and a value class
 * that carries an end time in Unix milliseconds. Both compare by value.
 */
package com.ixlaren.drop.core.engine;

/** Reason the session is locked. */
public interface SessionDenied {

    /**
     * Equality uses instanceof rather than identity, so any separately built LockedUntilAutoOff
     * still equals INSTANCE.
     */
    final class LockedUntilAutoOff implements SessionDenied {
        public static final LockedUntilAutoOff INSTANCE = new LockedUntilAutoOff();

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof LockedUntilAutoOff;
        }

        @Override
        public final int hashCode() {
            // A fixed constant gives every instance the same hash, which keeps hashing consistent
            // with equals.
            return -1389578474;
        }

        @Override
        public final String toString() {
            return "LockedUntilAutoOff";
        }
    }

    final class LockedUntilTime implements SessionDenied {
        /**
         * End of the lock in Unix epoch milliseconds. Equality, hashing and the exception message
         * use only this value.
         */
        public final long unixMs;

        public LockedUntilTime(long unixMs) {
            this.unixMs = unixMs;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof LockedUntilTime)) {
                return false;
            }
            LockedUntilTime time = (LockedUntilTime) o;
            return this.unixMs == time.unixMs;
        }

        @Override
        public final int hashCode() {
            return Long.hashCode(this.unixMs);
        }

        @Override
        public final String toString() {
            return "LockedUntilTime(unixMs=" + this.unixMs + ")";
        }
    }
}
