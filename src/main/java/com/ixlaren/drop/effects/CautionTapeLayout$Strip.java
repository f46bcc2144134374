/*
 * Immutable value for one strip placed by CautionTapeLayout: its center, angle, direction, start
 * delay, key, phrase index and extent along its own axis. Equality, hashing and the text form all
 * cover the same nine fields in the same order.
 */
package com.ixlaren.drop.effects;

public final class CautionTapeLayout$Strip {
    public final float angle;
    public final float cx;
    public final float cy;
    /**
     * Start delay; the layout's rows get values from 0 up to its stagger, and its two diagonals
     * get later values.
     */
    public final float delay;
    public final float dir;
    public final float key;
    /**
     * Index into the phrase list, from 0 to phraseCount - 1, or -1 when the layout was built with
     * no phrases.
     */
    public final int phrase;
    /**
     * s0 and s1 bound the strip along its own axis, measured from (cx, cy) in direction dir, so
     * that it spans the whole screen with a margin at each end.
     */
    public final float s0;
    public final float s1;

    public CautionTapeLayout$Strip(float cx, float cy, float angle, float dir, float delay, float key, int phrase, float s0, float s1) {
        this.cx = cx;
        this.cy = cy;
        this.angle = angle;
        this.dir = dir;
        this.delay = delay;
        this.key = key;
        this.phrase = phrase;
        this.s0 = s0;
        this.s1 = s1;
    }

    /**
     * Float.compare is used instead of == so a NaN field equals itself and 0.0 differs from -0.0,
     * which keeps equals consistent with Float.hashCode.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CautionTapeLayout$Strip)) {
            return false;
        }
        CautionTapeLayout$Strip cautionTapeLayout$Strip = (CautionTapeLayout$Strip) obj;
        if (Float.compare(this.cx, cautionTapeLayout$Strip.cx) != 0) {
            return false;
        }
        if (Float.compare(this.cy, cautionTapeLayout$Strip.cy) != 0) {
            return false;
        }
        if (Float.compare(this.angle, cautionTapeLayout$Strip.angle) != 0) {
            return false;
        }
        if (Float.compare(this.dir, cautionTapeLayout$Strip.dir) != 0) {
            return false;
        }
        if (Float.compare(this.delay, cautionTapeLayout$Strip.delay) != 0) {
            return false;
        }
        if (Float.compare(this.key, cautionTapeLayout$Strip.key) != 0) {
            return false;
        }
        if (this.phrase != cautionTapeLayout$Strip.phrase) {
            return false;
        }
        if (Float.compare(this.s0, cautionTapeLayout$Strip.s0) == 0) {
            return Float.compare(this.s1, cautionTapeLayout$Strip.s1) == 0;
        }
        return false;
    }

    /**
     * Mixes the fields in equals order with the factor 31; overflow simply wraps.
     */
    @Override
    public final int hashCode() {
        int result = Float.hashCode(this.cx);
        result = result * 31 + Float.hashCode(this.cy);
        result = result * 31 + Float.hashCode(this.angle);
        result = result * 31 + Float.hashCode(this.dir);
        result = result * 31 + Float.hashCode(this.delay);
        result = result * 31 + Float.hashCode(this.key);
        result = result * 31 + Integer.hashCode(this.phrase);
        result = result * 31 + Float.hashCode(this.s0);
        return result * 31 + Float.hashCode(this.s1);
    }

    @Override
    public final String toString() {
        StringBuilder m = new StringBuilder("Strip(cx=");
        m.append(this.cx);
        m.append(", cy=");
        m.append(this.cy);
        m.append(", angle=");
        m.append(this.angle);
        m.append(", dir=");
        m.append(this.dir);
        m.append(", delay=");
        m.append(this.delay);
        m.append(", key=");
        m.append(this.key);
        m.append(", phrase=");
        m.append(this.phrase);
        m.append(", s0=");
        m.append(this.s0);
        m.append(", s1=");
        m.append(this.s1);
        m.append(")");
        return m.toString();
    }
}
