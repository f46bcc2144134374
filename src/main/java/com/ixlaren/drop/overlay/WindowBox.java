/*
 * Immutable rectangle for an overlay window, with flags for covering the whole screen and for
 * taking focus. Equality and hash use all six fields. overlaps treats a whole box as covering
 * everything; otherwise it tests strict intersection, so boxes that only share an edge do not
 * overlap.
 */
package com.ixlaren.drop.overlay;

public final class WindowBox {
    public final boolean focusable;
    public final int h;
    public final int w;
    public final int x;
    public final int y;
    public final boolean whole;

    /**
     * Values are stored as given, with no range checks.
     */
    public WindowBox(int x, int y, int w, int h, boolean whole, boolean focusable) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.whole = whole;
        this.focusable = focusable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WindowBox)) {
            return false;
        }
        WindowBox other = (WindowBox) o;
        return this.x == other.x && this.y == other.y && this.w == other.w && this.h == other.h
                && this.whole == other.whole && this.focusable == other.focusable;
    }

    @Override
    public int hashCode() {
        // Fields are chained in the same order equals compares them, each step multiplying by 31,
        // so equal boxes hash alike.
        int result = Integer.hashCode(this.x);
        result = result * 31 + Integer.hashCode(this.y);
        result = result * 31 + Integer.hashCode(this.w);
        result = result * 31 + Integer.hashCode(this.h);
        result = result * 31 + Boolean.hashCode(this.whole);
        result = result * 31 + Boolean.hashCode(this.focusable);
        return result;
    }

    /** A whole-screen box overlaps everything; otherwise the two rectangles must intersect. */
    public boolean overlaps(WindowBox other) {
        // A whole box overlaps any other box, however far away.
        if (this.whole || other.whole) {
            return true;
        }
        // Edges are exclusive. With this at x=0, w=10 and other at x=10, the test 10 < 10 fails,
        // so there is no overlap. With other at x=9, 9 < 10 and 0 < 19 both hold, so they overlap
        // if the y test also passes.
        return this.x < other.x + other.w && other.x < this.x + this.w
                && this.y < other.y + other.h && other.y < this.y + this.h;
    }

    @Override
    public String toString() {
        return "WindowBox(x=" + this.x + ", y=" + this.y + ", w=" + this.w + ", h=" + this.h + ", whole=" + this.whole + ", focusable=" + this.focusable + ")";
    }
}
