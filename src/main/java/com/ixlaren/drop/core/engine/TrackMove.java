/*
 * Immutable value that holds a track id and its x and y displacement, with equality and hashing
 * over all three fields.
 */
package com.ixlaren.drop.core.engine;

/** A track's movement delta. */
public final class TrackMove {
    public final long track;
    public final float dx;
    public final float dy;

    public TrackMove(long track, float dx, float dy) {
        this.track = track;
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TrackMove)) {
            return false;
        }
        TrackMove move = (TrackMove) o;
        if (this.track != move.track) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and tells 0.0 apart from -0.0, unlike ==.
        // This matches what Float.hashCode does.
        if (Float.compare(this.dx, move.dx) != 0) {
            return false;
        }
        return Float.compare(this.dy, move.dy) == 0;
    }

    @Override
    public final int hashCode() {
        // For track 1 with dx and dy both 0, this gives (1*31+0)*31+0 = 961, since the hash of
        // 0.0f is 0.
        int result = Long.hashCode(this.track) * 31;
        result = (result + Float.hashCode(this.dx)) * 31;
        return Float.hashCode(this.dy) + result;
    }

    @Override
    public final String toString() {
        return "TrackMove(track=" + this.track + ", dx=" + this.dx + ", dy=" + this.dy + ")";
    }
}
