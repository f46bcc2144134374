package com.ixlaren.drop.core.model

/**
 * Allowed shutdown seconds, inclusive at both ends: 1 through 300, step 1.
 */
@JvmField
val SCREEN_SHUTDOWN_SECONDS: IntRange = IntRange(1, 300)
