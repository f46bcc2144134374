package com.ixlaren.drop.core.capture;

import kotlinx.coroutines.flow.StateFlowImpl;

/**
 * Regions currently covered by an active effect.
 */
public interface ActiveEffectMask {

    /** Regions currently masked by an active effect. */
    StateFlowImpl getMaskedRegions();

    /** Whether a whole-screen effect is active. */
    StateFlowImpl getWholeScreenActive();
}
