package com.ixlaren.drop.core.capture;

import kotlinx.coroutines.flow.StateFlow;

/**
 * Regions currently covered by an active effect.
 */
public interface ActiveEffectMask {

    /** Regions currently masked by an active effect. */
    StateFlow getMaskedRegions();

    /** Whether a whole-screen effect is active. */
    StateFlow getWholeScreenActive();
}
