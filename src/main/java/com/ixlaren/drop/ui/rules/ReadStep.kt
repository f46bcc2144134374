/*
 * Pairs one ReadChip with its trailing text and StartMode.
 */
package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.model.StartMode

internal data class ReadStep(
    val chip: ReadChip,
    val tail: String,
    val start: StartMode,
)
