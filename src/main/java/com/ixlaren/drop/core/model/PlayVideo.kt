package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Plays the video step described by [pattern].
 *
 * @param pattern Pattern of the step.
 * @param durationMs Optional explicit duration of the step in milliseconds.
 */
@Serializable
@SerialName("play_video")
data class PlayVideo(
    val pattern: String,
    @SerialName("duration_ms")
    val durationMs: Long? = null,
    override val start: StartMode = StartMode.WithPrevious
) : DoStep
