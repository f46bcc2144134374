/*
 * Each modal the detail screen can raise is its own final class, so code picks a sheet by type
 * with instanceof or equals. Seven of the eight variants carry no data and expose a shared
 * INSTANCE. Their equals accepts any object of the same class, and hashCode returns a fixed
 * per-class constant to stay consistent with that. CreatorSync is the only variant with state: its
 * update flag takes part in equals, hashCode and toString, so CreatorSync(true) and
 * CreatorSync(false) are different sheets.
 */
package com.ixlaren.drop.ui.market;

/** Modals the detail screen can raise. */
public interface DetailSheet {
    /**
     * Data-free variant with INSTANCE as its shared value. Its implicit constructor is public, so
     * other instances can exist, which is why equals tests the class rather than identity.
     */
    final class Download implements DetailSheet {
        public static final Download INSTANCE = new Download();

        @Override
        public final boolean equals(Object other) {
            // The identity check is a shortcut for the usual case of comparing INSTANCE with
            // itself.
            if (this == other) {
                return true;
            }
            // Any Download, not only INSTANCE, counts as equal; null fails the instanceof test and
            // gives false.
            if (!(other instanceof Download)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // A fixed constant, so every Download hashes alike, as equals requires when it treats
            // all of them as one value.
            return -308500016;
        }

        @Override
        public final String toString() {
            // Prints only the variant name, since there is no field to show.
            return "Download";
        }
    }

    /**
     * Same data-free pattern as Download: all Update objects are equal and share one hash
     * constant.
     */
    final class Update implements DetailSheet {
        public static final Update INSTANCE = new Update();

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Update)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            return 647613457;
        }

        @Override
        public final String toString() {
            return "Update";
        }
    }

    /**
     * Only variant with data; two CreatorSync sheets are equal only when their update flags match.
     */
    final class CreatorSync implements DetailSheet {
        /**
         * Part of the sheet's identity, since it feeds equals, hashCode and toString.
         */
        public final boolean update;

        public CreatorSync(boolean update) {
            this.update = update;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CreatorSync)) {
                return false;
            }
            // The instanceof check above guarantees that this cast succeeds.
            CreatorSync sync = (CreatorSync) other;
            return update == sync.update;
        }

        @Override
        public final int hashCode() {
            // Boolean.hashCode gives 1231 for true and 1237 for false, so the two possible sheets
            // hash differently.
            return Boolean.hashCode(update);
        }

        @Override
        public final String toString() {
            // For example, new CreatorSync(true) prints as CreatorSync(update=true).
            return "CreatorSync(update=" + update + ")";
        }
    }

    /**
     * Data-free like Download; its own hash constant keeps it apart from the other variants in
     * hashed collections.
     */
    final class ImportSeq implements DetailSheet {
        public static final ImportSeq INSTANCE = new ImportSeq();

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ImportSeq)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            return 1800157746;
        }

        @Override
        public final String toString() {
            return "ImportSeq";
        }
    }

    /**
     * Data-free like Download, with equality decided by class alone.
     */
    final class ImportCopy implements DetailSheet {
        public static final ImportCopy INSTANCE = new ImportCopy();

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ImportCopy)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            return -30151678;
        }

        @Override
        public final String toString() {
            return "ImportCopy";
        }
    }

    /**
     * Data-free like Download; any Delete equals INSTANCE.
     */
    final class Delete implements DetailSheet {
        public static final Delete INSTANCE = new Delete();

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Delete)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            return 151001331;
        }

        @Override
        public final String toString() {
            return "Delete";
        }
    }

    /**
     * Data-free like Download; any Report equals INSTANCE.
     */
    final class Report implements DetailSheet {
        public static final Report INSTANCE = new Report();

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Report)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            return 551938172;
        }

        @Override
        public final String toString() {
            return "Report";
        }
    }

    /**
     * Data-free like Download; any Review equals INSTANCE.
     */
    final class Review implements DetailSheet {
        public static final Review INSTANCE = new Review();

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Review)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            return 552110752;
        }

        @Override
        public final String toString() {
            return "Review";
        }
    }
}
