/*
 * Mutable holder for top, bottom and count values, plus two eight-slot arrays of tops and bottoms.
 */
package com.ixlaren.drop.capture.motion;

public final class StillBars {
    public int bottom;
    public int count;
    public int top;
    public final int[] tops = new int[8];
    public final int[] bottoms = new int[8];
}
