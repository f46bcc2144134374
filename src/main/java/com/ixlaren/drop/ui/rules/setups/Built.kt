package com.ixlaren.drop.ui.rules.setups

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Trigger

/** A built setup: its trigger, steps, lifetime and optional envelope. */
data class Built(
    val trigger: Trigger,
    val steps: List<DoStep>,
    val lifetime: Lifetime,
    val envelope: Envelope?,
)
