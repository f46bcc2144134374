package com.ixlaren.drop.ui.market;

public final class DetailSheet$Update implements DetailSheet {
    /**
     * Shared instance; the sheet carries no data.
     */
    public static final DetailSheet$Update INSTANCE = new DetailSheet$Update();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any Update equals any other, so a second instance still matches INSTANCE.
        if (!(other instanceof DetailSheet$Update)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fixed value keeps hashCode consistent with equals returning true for every instance.
        return 647613457;
    }

    @Override
    public final String toString() {
        return "Update";
    }
}
