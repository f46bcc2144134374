package com.ixlaren.drop.toys;

/** A hold on a toy: until when it lasts and whether the toy is connected. */
public final class ToyHold {
    /** Time in ms the hold lasts until. */
    public long until;
    /**
     * Both fields are mutable and start at zero and false.
     */
    public boolean connected;
}
