package com.ixlaren.drop.ui.market;

public final class DetailSheet$Delete implements DetailSheet {
    /**
     * Shared instance; the sheet carries no data.
     */
    public static final DetailSheet$Delete INSTANCE = new DetailSheet$Delete();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any Delete equals any other, so a second instance still matches INSTANCE.
        if (!(other instanceof DetailSheet$Delete)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fixed value keeps hashCode consistent with equals returning true for every instance.
        return 151001331;
    }

    @Override
    public final String toString() {
        return "Delete";
    }
}
