package com.ixlaren.drop.core.capture

import com.ixlaren.drop.core.model.DropRect
import kotlinx.coroutines.flow.StateFlow

/**
 * Regions currently covered by an active effect.
 */
interface ActiveEffectMask {

    /** Regions currently masked by an active effect. */
    val maskedRegions: StateFlow<List<DropRect>>

    /** Whether a whole-screen effect is active. */
    val wholeScreenActive: StateFlow<Boolean>
}
