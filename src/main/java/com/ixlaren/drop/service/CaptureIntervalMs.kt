package com.ixlaren.drop.service

internal fun captureIntervalMs(
    appDemandMs: Long?,
    frameReadersVisible: Boolean,
    ownFrameVisible: Boolean,
    contentHidden: Boolean,
    appInForeground: Boolean,
): Long {
    // Checked first, so a visible own frame gives 1 s even when readers are visible or the app is
    // foregrounded.
    if (ownFrameVisible) return 1_000L
    if (frameReadersVisible || appInForeground) return 0L
    // Shortest of the requested interval, 250 ms while content is hidden, and 1 s.
    return listOfNotNull(
            appDemandMs,
            250L.takeIf { contentHidden },
            1_000L,
        ).min()
}
