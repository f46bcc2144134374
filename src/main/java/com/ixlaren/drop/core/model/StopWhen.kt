package com.ixlaren.drop.core.model

import kotlinx.serialization.Serializable

/**
 * A stop condition: the [what] trigger, plus whether to [prompt] (off unless set).
 */
@Serializable
data class StopWhen(
    val what: Trigger,
    val prompt: Boolean = false,
)
