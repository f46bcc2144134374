/*
 * Immutable detection record: a class index, a confidence and a box given by corners (x0, y0) and
 * (x1, y1). Equality, hashing and toString cover all six fields, and area() gives the box size
 * with inverted extents treated as empty.
 */
package com.ixlaren.drop.capture.nsfw;

public final class RawDetection {
    public final int classIdx;
    public final float confidence;
    public final float x0;
    public final float y0;
    public final float x1;
    public final float y1;

    public RawDetection(int classIdx, float confidence, float x0, float y0, float x1, float y1) {
        this.classIdx = classIdx;
        this.confidence = confidence;
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }

    /** Box area, with negative extents counted as zero. */
    public final float area() {
        float width = x1 - x0;
        float clampedWidth = width < 0.0F ? 0.0F : width;
        float height = y1 - y0;
        // Example: x0=5, x1=3 gives width -2, clamped to 0, so the area is 0 whatever the height;
        // x0=0, x1=4, y0=0, y1=3 gives 12.
        return clampedWidth * (!(height < 0.0F) ? height : 0.0F);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RawDetection)) {
            return false;
        }
        RawDetection detection = (RawDetection) o;
        if (classIdx != detection.classIdx) {
            return false;
        }
        // Float.compare rather than == treats NaN as equal to itself and keeps 0.0 and -0.0 apart,
        // matching how Float.hashCode treats them.
        if (Float.compare(confidence, detection.confidence) != 0) {
            return false;
        }
        if (Float.compare(x0, detection.x0) != 0) {
            return false;
        }
        if (Float.compare(y0, detection.y0) != 0) {
            return false;
        }
        if (Float.compare(x1, detection.x1) != 0) {
            return false;
        }
        return Float.compare(y1, detection.y1) == 0;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31, over the same six fields
        // equals checks, so equal detections get equal hashes.
        int result = Integer.hashCode(classIdx) * 31;
        int withConfidence = (Float.hashCode(confidence) + result) * 31;
        int withX0 = (Float.hashCode(x0) + withConfidence) * 31;
        int withY0 = (Float.hashCode(y0) + withX0) * 31;
        int withX1 = (Float.hashCode(x1) + withY0) * 31;
        return Float.hashCode(y1) + withX1;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("RawDetection(classIdx=");
        builder.append(classIdx);
        builder.append(", confidence=");
        builder.append(confidence);
        builder.append(", x0=");
        builder.append(x0).append(", y0=").append(y0).append(", x1=");
        return builder.append(x1).append(", y1=").append(y1).append(")").toString();
    }
}
