/*
 * Value describing one scan: the frame area to read, the width and height to scale it to, and
 * whether the area is the whole frame. planScan builds these, setting whole to true only for its
 * full-frame plan.
 */
package com.ixlaren.drop.capture.nsfw;

import com.ixlaren.drop.capture.motion.PxBox;

public final class ScanPlan {
    public final PxBox area;
    public final int width;
    public final int height;
    public final boolean whole;

    public ScanPlan(PxBox area, int width, int height, boolean whole) {
        this.area = area;
        this.width = width;
        this.height = height;
        this.whole = whole;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ScanPlan) {
                ScanPlan plan = (ScanPlan) o;
                // The area is compared with PxBox.equals, so a plan whose area is null throws here
                // instead of returning false.
                if (area.equals(plan.area) && width == plan.width && height == plan.height && whole == plan.whole) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds area, width, height and whole with multiplier 31, over the same fields equals
        // checks.
        int result = area.hashCode() * 31;
        int withWidth = (Integer.hashCode(width) + result) * 31;
        int withHeight = (Integer.hashCode(height) + withWidth) * 31;
        return Boolean.hashCode(whole) + withHeight;
    }

    @Override
    public final String toString() {
        return "ScanPlan(area=" + area + ", width=" + width + ", height=" + height + ", whole=" + whole + ")";
    }
}
