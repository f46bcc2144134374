package com.ixlaren.drop.ui.market;

public final class DetailSheet$ImportSeq implements DetailSheet {
    /**
     * Shared instance; the sheet carries no data.
     */
    public static final DetailSheet$ImportSeq INSTANCE = new DetailSheet$ImportSeq();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any ImportSeq equals any other, so a second instance still matches INSTANCE.
        if (!(other instanceof DetailSheet$ImportSeq)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fixed value keeps hashCode consistent with equals returning true for every instance.
        return 1800157746;
    }

    @Override
    public final String toString() {
        return "ImportSeq";
    }
}
