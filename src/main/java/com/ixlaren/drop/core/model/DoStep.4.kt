package com.ixlaren.drop.core.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * `do` steps, told apart by the `do` discriminator. Each step carries its [start] mode
 * (see [StartMode]).
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("do")
sealed interface DoStep {
    /**
     * Every step defaults this to WithPrevious, so JSON that omits start decodes to WithPrevious.
     */
    val start: StartMode

    /**
     * Overlay text step. [glyphs] is the raw glyph string as typed (e.g. `"uwu"`,
     * `"coins"`).
     */
    @Serializable
    @SerialName("text")
    data class Text(
        val tier: String? = null,
        val comment: String? = null,
        val glyphs: String,
        @SerialName("size") val sizeSlot: String? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /** Play a clip by its string id. */
    @Serializable
    @SerialName("video")
    data class Video(
        @SerialName("video_ref") val videoRef: String,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    @Serializable
    @SerialName("stop_video")
    data class StopVideo(
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /**
     * duration_ms has no default, so decoding fails when it is missing.
     */
    @Serializable
    @SerialName("timeout")
    data class Timeout(
        val scope: TimeoutScopeKind,
        val level: String? = null,
        @SerialName("duration_ms") val durationMs: Long,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep {
        /**
         * Shorthand for code callers only. It leaves level null and start at WithPrevious, and
         * decoding never uses it because the serializer builds through the primary constructor.
         */
        constructor(kind: TimeoutScopeKind, durationMs: Long) :
            this(scope = kind, durationMs = durationMs)
    }

    /**
     * max_ms may be omitted and then decodes as null. duration_ms is required.
     */
    @Serializable
    @SerialName("wait")
    data class Wait(
        @SerialName("duration_ms") val durationMs: Long,
        @SerialName("max_ms") val maxMs: Long? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep
}
