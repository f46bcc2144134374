package com.ixlaren.drop.service

/**
 * Any one of the three is enough to report visible.
 */
internal fun captureVisible(
    frameReadersVisible: Boolean,
    coverRegions: Collection<*>,
    ownFrameVisible: Boolean,
): Boolean = frameReadersVisible || coverRegions.isNotEmpty() || ownFrameVisible
