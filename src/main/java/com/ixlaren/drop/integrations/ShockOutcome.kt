package com.ixlaren.drop.integrations

/**
 * Implemented here by Fired, Gap (with a retry delay) and Unavailable.
 */
sealed interface ShockOutcome {

    object Fired : ShockOutcome {
        /**
         * Shared instance. equals still accepts any Fired, so every instance shares one fixed hash.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is Fired) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            return 1404120687
        }

        override fun toString(): String {
            return "Fired"
        }
    }

    class Gap(
        /**
         * Wait in ms before another attempt. Equality and hash use only this value, so equal delays
         * compare equal.
         */
        @JvmField val retryInMs: Long,
    ) : ShockOutcome {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is Gap) {
                return false
            }
            return retryInMs == other.retryInMs
        }

        override fun hashCode(): Int {
            return retryInMs.hashCode()
        }

        override fun toString(): String {
            return "Gap(retryInMs=$retryInMs)"
        }
    }

    object Unavailable : ShockOutcome {
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is Unavailable) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            // Fixed hash, because equals treats every Unavailable instance as the same value.
            return 4346129
        }

        override fun toString(): String {
            return "Unavailable"
        }
    }
}
