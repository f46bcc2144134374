package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under type "flash_screen"; durationMs appears as "duration_ms", and start defaults to
 * WithPrevious.
 */
@Serializable
@SerialName("flash_screen")
data class FlashScreen(
    val bg: HexColor,
    val word: String,
    @SerialName("duration_ms") val durationMs: Long,
    override val start: StartMode = StartMode.WithPrevious,
) : DoStep {
    // Shows the word on a black background.
    constructor(durationMs: Long, word: String) : this(HexColor("#000000"), word, durationMs, StartMode.WithPrevious)
}
