package com.ixlaren.drop.service

import com.ixlaren.drop.capture.ScreenCaptureSource
import com.ixlaren.drop.overlay.ComposeOverlayController
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectCoverRegions(
    controller: ComposeOverlayController,
    oneApp: StateFlow<Boolean>,
    source: ScreenCaptureSource,
) {
    // oneApp only makes the current regions emit again when it changes; its value is ignored.
    combine(controller.compositor.coverRegions, oneApp, { regions, _ -> regions })
        .collect(CaptureFlowCollector(source, 1))
}

// Drives the capture heartbeat from the overlay's visibility state.
internal suspend fun collectVisibility(
    controller: ComposeOverlayController,
    oneApp: StateFlow<Boolean>,
    source: ScreenCaptureSource,
) {
    // oneApp fills captureVisible's ownFrameVisible slot; distinctUntilChanged skips reposting an
    // unchanged heartbeat.
    combine(
        controller.compositor.frameReadersVisible,
        controller.compositor.coverRegions,
        oneApp,
        ::captureVisible,
    ).distinctUntilChanged().collect(CaptureFlowCollector(source, 3))
}
