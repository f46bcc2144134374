package com.ixlaren.drop.ui.market;

public final class DetailSheet$Download implements DetailSheet {
    /**
     * Shared instance; the sheet carries no data.
     */
    public static final DetailSheet$Download INSTANCE = new DetailSheet$Download();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any Download equals any other, so a second instance still matches INSTANCE.
        if (!(other instanceof DetailSheet$Download)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fixed value keeps hashCode consistent with equals returning true for every instance.
        return -308500016;
    }

    @Override
    public final String toString() {
        return "Download";
    }
}
