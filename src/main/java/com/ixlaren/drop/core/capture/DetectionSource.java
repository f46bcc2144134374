package com.ixlaren.drop.core.capture;

import com.ixlaren.drop.ui.MainViewModel$special$$inlined$map$1;

import kotlinx.coroutines.flow.Flow;

/** The seam where screen capture meets the detector. */
public interface DetectionSource {
    /** Stream of detection events. */
    Flow events(MainViewModel$special$$inlined$map$1 getCurrentFrame);

    /** Frame interval of the source, in milliseconds. */
    long getFrameIntervalMs();
}
