package com.ixlaren.drop.online.control

/**
 * Orders running rows by their start time.
 */
internal object RunningRowComparator : Comparator<RunningRow> {
    /**
     * Ascending, earliest start first; equal starts compare as 0.
     */
    override fun compare(a: RunningRow, b: RunningRow): Int = compareValues(a.started, b.started)
}
