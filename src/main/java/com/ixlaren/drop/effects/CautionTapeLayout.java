/*
 * Builds a fixed set of strips for a screen of the given size: a column of slightly tilted
 * near-horizontal rows, followed by two diagonals in opposite directions. All jitter comes from
 * ClockUseKt.hash on values derived from seed, so the same inputs give the same layout. tape must
 * be set before any strip is made, because makeStrip reads it for each strip's end margin.
 */
package com.ixlaren.drop.effects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class CautionTapeLayout {
    public final float height;
    public final float spacing;
    public final float stagger;
    public final List<CautionTapeLayout$Strip> strips;
    public final float tape;
    public final float tilt;
    public final float width;

    public CautionTapeLayout(float width, float height, float density, float scale, double seed, int phraseCount) {
        this.width = width;
        this.height = height;
        float max = Math.max(width, height) / density;
        float min = Math.min(width, height) / density;
        // For a 1080x1920 screen at density 3 and scale 1, min is 360 and max is 640, so the
        // result is max(55.6, min(396, 48)) = 55.6, giving tape 166.8 and spacing about 140.1.
        float max2 = Math.max(min * 0.11f + 16.0f, Math.min(min * 1.1f, 0.075f * max)) * density * scale;
        this.tape = max2;
        this.spacing = max2 * 0.84f;
        // In that example 105.6 / 140.1 is about 0.75, so stagger is capped at 0.3.
        this.stagger = Math.min((0.055f * height) / this.spacing, 0.3f);
        this.tilt = Math.min((float) Math.toRadians(5.0d), ((float) Math.atan2(height, width)) * 0.35f);
        float f5 = 2;
        float f6 = width / f5;
        float f7 = height / f5;
        // A phraseCount of 0 counts as 1 here; makeStrip still gives phrase -1 in that case.
        int floor = (int) ((float) Math.floor(ClockUseKt.hash(seed) * Math.max(phraseCount, 1)));
        // Covers every row that could touch the screen plus three spare rows on each side; in the
        // example this is -10 to 10.
        IntProgression intProgression = new IntRange(((int) ((float) Math.floor((-f7) / this.spacing + 0.5f))) - 3, ((int) ((float) Math.floor((f7 / this.spacing) + 0.5f))) + 3);
        ArrayList arrayList = new ArrayList();
        Iterator it = intProgression.iterator();
        // Horizontal strips stacked from top to bottom; ones that cannot reach the visible area are skipped
        while (it.hasNext()) {
            int nextInt = (Integer) it.next();
            double d2 = nextInt;
            float f8 = this.spacing * (((ClockUseKt.hash((3.1d * d2) + seed) - 0.5f) * 0.3f) + nextInt);
            float f9 = Math.floorMod(nextInt, 2) != 0 ? -1.0f : 1.0f;
            float f10 = this.tilt * f9 * (ClockUseKt.hash((d2 * 7.7d) + seed) * 0.45f + 0.55f);
            float hash = ((ClockUseKt.hash((1.3d * seed) + d2) - 0.5f) * 0.2f) * this.width;
            CautionTapeLayout$Strip strip;
            // A row is dropped when, even after its tilt lifts its near end across the half-width
            // plus its sideways shift, it stays farther than tape + halfHeight + 2 from the
            // center; f5 is the same 2 used to halve the size.
            if (Math.abs(f8) - ((Math.abs(hash) + f6) * ((float) Math.tan(Math.abs(f10)))) > this.tape + f7 + f5) {
                strip = null;
            } else {
                // Delay grows from 0 at the top edge to stagger at the bottom and is clamped for
                // rows outside the screen.
                strip = makeStrip(f6, f7, this, phraseCount, floor, hash, f8, f10, f9, RangesKt.coerceIn((f8 + f7) / this.height, 0.0f, 1.0f) * this.stagger, nextInt);
            }
            if (strip != null) {
                arrayList.add(strip);
            }
        }
        // Two diagonal strips crossing the screen in opposite directions
        float atan2 = ((float) Math.atan2(this.height, this.width)) * 0.86f;
        IntProgression intProgression2 = new IntRange(0, 1);
        ArrayList arrayList2 = new ArrayList(2);
        Iterator it2 = intProgression2.iterator();
        while (it2.hasNext()) {
            int nextInt2 = (Integer) it2.next();
            float f11 = nextInt2 == 0 ? 1.0f : -1.0f;
            double d3 = nextInt2;
            // Keys 20 and 21 feed the phrase index, and the delays stagger + 0.08 and stagger +
            // 0.17 are above any row's delay, which is at most stagger.
            arrayList2.add(makeStrip(f6, f7, this, phraseCount, floor, ((ClockUseKt.hash((seed + 40) + d3) - 0.5f) * 0.12f) * this.width, this.height * ((ClockUseKt.hash((seed + 50) + d3) - 0.5f) * 0.12f), ((ClockUseKt.hash((seed + 60) + d3) * 0.06f) + 0.94f) * (f11 * atan2), f11, (nextInt2 * 0.09f) + (this.stagger + 0.08f), nextInt2 + 20));
        }
        this.strips = CollectionsKt.plus(arrayList, arrayList2);
    }

    public static final CautionTapeLayout$Strip makeStrip(float halfWidth, float halfHeight, CautionTapeLayout layout, int phraseCount, int phraseOffset, float cx, float cy, float angle, float dir, float delay, int key) {
        double d = angle;
        float cos = (float) Math.cos(d);
        float sin = (float) Math.sin(d);
        // Projects the half-screen onto the strip axis and subtracts the center's projection, so
        // s0 to s1 covers the screen plus 12% of tape and 2 units at each end.
        float abs = Math.abs(cos) * halfWidth;
        float abs2 = Math.abs(sin) * halfHeight + abs;
        float f8 = ((sin * cy) + (cos * cx)) * dir;
        float f9 = (layout.tape * 0.12f) + 2;
        return new CautionTapeLayout$Strip(cx, cy, angle, dir, delay, key, phraseCount > 0 ? Math.floorMod(phraseOffset + key, phraseCount) : -1, -abs2 - f8 - f9, abs2 - f8 + f9);
    }
}
