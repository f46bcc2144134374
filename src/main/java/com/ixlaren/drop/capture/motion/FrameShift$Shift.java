package com.ixlaren.drop.capture.motion;

import ai.onnxruntime.OrtUtil$$ExternalSyntheticOutline0;

public final class FrameShift$Shift {
    public final int dy;
    public final float confidence;
    public final float exact;

    /**
     * Arguments come as confidence, exact, dy, not in field order.
     */
    public FrameShift$Shift(float confidence, float exact, int dy) {
        this.dy = dy;
        this.confidence = confidence;
        this.exact = exact;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FrameShift$Shift)) {
            return false;
        }
        FrameShift$Shift shift = (FrameShift$Shift) o;
        if (dy != shift.dy) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, unlike ==, which
        // keeps equals consistent with Float.hashCode.
        if (Float.compare(confidence, shift.confidence) != 0) {
            return false;
        }
        return Float.compare(exact, shift.exact) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(dy) * 31;
        int combined = OrtUtil$$ExternalSyntheticOutline0.m(confidence, result, 31);
        return Float.hashCode(exact) + combined;
    }

    @Override
    public final String toString() {
        return "Shift(dy=" + dy + ", confidence=" + confidence + ", exact=" + exact + ")";
    }
}
