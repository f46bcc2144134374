package com.ixlaren.drop.ui.market;

public final class DetailSheet$Review implements DetailSheet {
    /**
     * Shared instance; the sheet carries no data.
     */
    public static final DetailSheet$Review INSTANCE = new DetailSheet$Review();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any Review equals any other, so a second instance still matches INSTANCE.
        if (!(other instanceof DetailSheet$Review)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fixed value keeps hashCode consistent with equals returning true for every instance.
        return 552110752;
    }

    @Override
    public final String toString() {
        return "Review";
    }
}
