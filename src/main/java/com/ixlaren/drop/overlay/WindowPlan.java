/*
 * Pairs a list of windows with whether the main window is visible. Equality and hash use both, and
 * the list is compared by its own equals.
 */
package com.ixlaren.drop.overlay;

import java.util.List;

public final class WindowPlan {
    public final boolean mainVisible;
    public final List windows;

    /**
     * The list is kept as given, not copied, so later changes to it change this plan's equality
     * and hash.
     */
    public WindowPlan(List windows, boolean mainVisible) {
        this.windows = windows;
        this.mainVisible = mainVisible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WindowPlan)) {
            return false;
        }
        WindowPlan other = (WindowPlan) o;
        return this.windows.equals(other.windows) && this.mainVisible == other.mainVisible;
    }

    @Override
    public int hashCode() {
        return this.windows.hashCode() * 31 + Boolean.hashCode(this.mainVisible);
    }

    @Override
    public String toString() {
        return "WindowPlan(windows=" + this.windows + ", mainVisible=" + this.mainVisible + ")";
    }
}
