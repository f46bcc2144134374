/*
 * Defines the trigger kinds a row can hold as subtypes of one sealed interface, each mapped by its
 * SerialName to the "kind" value that kotlinx.serialization writes and reads. Properties with
 * defaults may be left out of input, while those without defaults must be present for decoding to
 * succeed.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

// A row's trigger; each kind is told apart by the "kind" discriminator.

@Serializable
@JsonClassDiscriminator("kind")
sealed interface Trigger {

    /**
     * A kind with no fields serializes as just its discriminator, for example {"kind":"manual"}.
     */
    @Serializable
    @SerialName("manual")
    data object Manual : Trigger

    @Serializable
    @SerialName("text")
    data class Text(val phrases: List<Phrase>) : Trigger

    @Serializable
    @SerialName("speech")
    data class Speech(val phrases: List<String>) : Trigger

    @Serializable
    @SerialName("audio_out")
    data class AudioOut(val phrases: List<String>) : Trigger

    /**
     * With no "min_confidence" in the input, minConfidence is 0.5.
     */
    @Serializable
    @SerialName("nsfw")
    data class Nsfw(
        val classes: List<String>,
        @SerialName("min_confidence") val minConfidence: Float = 0.5F,
    ) : Trigger

    /**
     * Both bounds default to null, so input may give either bound, both or neither.
     */
    @Serializable
    @SerialName("heart_rate")
    data class HeartRate(val above: Int? = null, val below: Int? = null) : Trigger

    /**
     * "every_ms" has no default, so input without it fails to decode.
     */
    @Serializable
    @SerialName("timer")
    data class Timer(@SerialName("every_ms") val everyMs: Long) : Trigger

    /**
     * "at_min" is required, while days defaults to an empty list and utc to false.
     */
    @Serializable
    @SerialName("schedule")
    data class Schedule(
        val days: List<Int> = emptyList(),
        @SerialName("at_min") val atMin: Int,
        val utc: Boolean = false,
    ) : Trigger

    /**
     * With no "on" in the input, on is LevelEntry.Always.
     */
    @Serializable
    @SerialName("level_entered")
    data class LevelEntered(val on: LevelEntry = LevelEntry.Always) : Trigger

    /**
     * Calling Pose() gives pose "smile" with holdMs 2000.
     */
    @Serializable
    @SerialName("pose")
    data class Pose(
        val pose: String,
        @SerialName("hold_ms") val holdMs: Long = 2_000L,
    ) : Trigger {
        // Default sample: a smile held for the default time.
        constructor() : this("smile")
    }

    @Serializable
    @SerialName("colour")
    data class Colour(
        val colour: String,
        val tolerance: Float = 0.1f,
        @SerialName("min_coverage") val minCoverage: Float = 0.02f,
    ) : Trigger

    @Serializable
    @SerialName("puppyclicker")
    data object Puppyclicker : Trigger

    @Serializable
    @SerialName("blink")
    data object Blink : Trigger
}
