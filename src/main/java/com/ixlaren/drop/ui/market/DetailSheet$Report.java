package com.ixlaren.drop.ui.market;

public final class DetailSheet$Report implements DetailSheet {
    /**
     * Shared instance; the sheet carries no data.
     */
    public static final DetailSheet$Report INSTANCE = new DetailSheet$Report();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any Report equals any other, so a second instance still matches INSTANCE.
        if (!(other instanceof DetailSheet$Report)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fixed value keeps hashCode consistent with equals returning true for every instance.
        return 551938172;
    }

    @Override
    public final String toString() {
        return "Report";
    }
}
