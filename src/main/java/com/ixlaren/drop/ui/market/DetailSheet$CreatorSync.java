package com.ixlaren.drop.ui.market;

/**
 * Detail-screen sheet that carries one flag. Unlike the other sheets it is a value, so each flag
 * value is a distinct sheet.
 */
public final class DetailSheet$CreatorSync implements DetailSheet {
    public final boolean update;

    public DetailSheet$CreatorSync(boolean update) {
        this.update = update;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DetailSheet$CreatorSync)) {
            return false;
        }
        DetailSheet$CreatorSync sync = (DetailSheet$CreatorSync) other;
        // Only the flag is compared, so two sheets built with the same flag are equal and one with
        // the other flag is not.
        return update == sync.update;
    }

    @Override
    public final int hashCode() {
        // Hashes the flag alone to stay consistent with equals.
        return Boolean.hashCode(update);
    }

    @Override
    public final String toString() {
        return "CreatorSync(update=" + update + ")";
    }
}
