package com.ixlaren.drop.ui.market;

public final class DetailSheet$ImportCopy implements DetailSheet {
    /**
     * Shared instance; the sheet carries no data.
     */
    public static final DetailSheet$ImportCopy INSTANCE = new DetailSheet$ImportCopy();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any ImportCopy equals any other, so a second instance still matches INSTANCE.
        if (!(other instanceof DetailSheet$ImportCopy)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fixed value keeps hashCode consistent with equals returning true for every instance.
        return -30151678;
    }

    @Override
    public final String toString() {
        return "ImportCopy";
    }
}
