package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Odtwarzanie ścieżki audio. Opcjonalne loopowanie.
 *
 * @param asset ścieżka do zasobu audio
 * @param looped false = play once
 * @param volume głośność, domyślnie 1.0
 */
@Serializable
@SerialName("play_audio")
data class PlayAudio(
    val asset: String,
    val looped: Boolean = false,
    val volume: Float = 1.0f,
    override val start: StartMode = StartMode.WithPrevious
) : DoStep
