package com.ixlaren.drop.core.capture;

import com.ixlaren.drop.core.model.DropRect;

import java.util.List;

import kotlinx.coroutines.flow.StateFlow;

/**
 * Regions currently covered by an active effect.
 */
public interface ActiveEffectMask {

    /** Regions currently masked by an active effect. */
    StateFlow<List<DropRect>> getMaskedRegions();

    /** Whether a whole-screen effect is active. */
    StateFlow<Boolean> getWholeScreenActive();
}
