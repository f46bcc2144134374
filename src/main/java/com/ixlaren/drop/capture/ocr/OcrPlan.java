package com.ixlaren.drop.capture.ocr;

import java.util.ArrayList;

/**
 * OCR plan: either a list of bands, or the full frame.
 */
public interface OcrPlan {

    /**
     * Equality and hash follow the list contents, so changing the list changes both.
     */
    final class Bands implements OcrPlan {
        public final ArrayList bands;

        /**
         * The list is kept as passed, not copied.
         */
        public Bands(ArrayList bands) {
            this.bands = bands;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Bands)) {
                return false;
            }
            Bands other = (Bands) o;
            return this.bands.equals(other.bands);
        }

        @Override
        public final int hashCode() {
            return this.bands.hashCode();
        }

        @Override
        public final String toString() {
            return "Bands(bands=" + this.bands + ")";
        }
    }

    final class Full implements OcrPlan {
        /**
         * Equality is by type, so any Full equals INSTANCE.
         */
        public static final Full INSTANCE = new Full();

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof Full;
        }

        @Override
        public final int hashCode() {
            // A fixed value keeps every Full hashing alike, as equals requires.
            return -304050178;
        }

        @Override
        public final String toString() {
            return "Full";
        }
    }
}
