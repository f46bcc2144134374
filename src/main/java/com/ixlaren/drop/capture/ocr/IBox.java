/*
 * Immutable integer box given by two corner points, with value equality over all four coordinates
 * and width and height derived from them.
 */
package com.ixlaren.drop.capture.ocr;

public final class IBox {
    public final int x0;
    public final int y0;
    public final int x1;
    public final int y1;

    public IBox(int x0, int y0, int x1, int y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IBox)) {
            return false;
        }
        IBox box = (IBox) o;
        if (this.x0 != box.x0) {
            return false;
        }
        if (this.y0 != box.y0) {
            return false;
        }
        if (this.x1 != box.x1) {
            return false;
        }
        return this.y1 == box.y1;
    }

    /**
     * Height is y1 minus y0, so it comes out negative if y1 is less than y0, because the
     * constructor does not order the corners.
     */
    public final int getH() {
        return this.y1 - this.y0;
    }

    public final int getW() {
        return this.x1 - this.x0;
    }

    @Override
    public final int hashCode() {
        // Folds the four coordinates in order with multiplier 31: for IBox(1, 2, 3, 4) this gives
        // ((1*31+2)*31+3)*31+4 = 31810.
        int result = Integer.hashCode(this.x0) * 31;
        result = (result + Integer.hashCode(this.y0)) * 31;
        result = (result + Integer.hashCode(this.x1)) * 31;
        return Integer.hashCode(this.y1) + result;
    }

    @Override
    public final String toString() {
        return "IBox(x0=" + this.x0 + ", y0=" + this.y0 + ", x1=" + this.x1 + ", y1=" + this.y1 + ")";
    }
}
