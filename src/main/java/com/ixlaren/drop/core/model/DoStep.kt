package com.ixlaren.drop.core.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonObject

/**
 * A step that performs an action. A single action of a flow. The concrete step type is selected
 * by the `do` field when serialized: the JSON field "do" picks the subtype by its SerialName, such
 * as "apply_effect" or "open_shock"; an unlisted value makes decoding fail. Each step carries its
 * [start] mode (see [StartMode]).
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("do")
sealed interface DoStep {
    /**
     * Every variant defaults this to StartMode.WithPrevious, so JSON may omit start.
     * When omitted from JSON, every step defaults to StartMode.WithPrevious.
     */
    val start: StartMode

    /**
     * Encoded with the "do" key set to "chaster_add_time"; seconds has no default and must be
     * present.
     */
    @Serializable
    @SerialName("chaster_add_time")
    data class ChasterAddTime(
        val seconds: Int,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /** Apply a named effect set. */
    @Serializable
    @SerialName("apply_effect_set")
    data class ApplyEffectSet @JvmOverloads constructor(
        val set: String,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /**
     * Only output and value are required; the JSON key for onEnd is "on_end".
     */
    @Serializable
    @SerialName("buttplug")
    data class Buttplug(
        val output: ButtplugOutput,
        val value: ButtplugValue,
        val force: Boolean = false,
        val device: String? = null,
        @SerialName("on_end") val onEnd: ButtplugEndAction? = null,
        val after: ButtplugAfter? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /**
     * The value here is what `do` must hold to pick this type, so renaming it stops existing
     * serialized flows from decoding.
     */
    @Serializable
    @SerialName("end")
    data class End(override val start: StartMode = StartMode.WithPrevious) : DoStep

    /**
     * Every field has a default, so an object with only `do` set still decodes, leaving the texts
     * null.
     */
    @Serializable
    @SerialName("discord_shame")
    data class DiscordShame(
        val being: String? = null,
        val amount: String? = null,
        val adj: String? = null,
        val will: String? = null,

        override val start: StartMode = StartMode.WithPrevious
    ) : DoStep

    @Serializable
    @SerialName("else")
    data class Else(override val start: StartMode = StartMode.WithPrevious) : DoStep

    @Serializable
    @SerialName("open_shock")
    data class OpenShock(
        val kind: ShockKind = ShockKind.Shock,
        val intensity: Int,
        @SerialName("duration_ms") val durationMs: Long,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    @Serializable
    @SerialName("increase_level")
    data class IncreaseLevel(
        val by: Int,
        val to: String? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    @Serializable
    @SerialName("marker")
    data class Marker(
        val name: String,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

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

    @Serializable
    @SerialName("apply_effect")
    data class ApplyEffect(
        val effect: String,
        val scope: Scope,
        val style: JsonObject? = null,
        val length: Lifetime? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    @Serializable
    @SerialName("adjust_system_volume")
    data class AdjustSystemVolume(
        @SerialName("by_percent") val byPercent: Float,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /**
     * Serialized as "if"; the nested steps in of are required, and gate defaults to All.
     */
    @Serializable
    @SerialName("if")
    data class If(
        val gate: Gate = Gate.All,
        val of: List<Test>,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /**
     * Serialized as "goto"; marker, set and start may be omitted, taking their defaults.
     */
    @Serializable
    @SerialName("goto")
    data class Goto(
        val marker: String = "",
        val set: String? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /**
     * Encoded as "set_var"; only name is required, other absent fields decode as null.
     */
    @Serializable
    @SerialName("set_var")
    data class SetVar(
        val name: String,
        val value: Long? = null,
        val add: Long? = null,
        val min: Long? = null,
        val max: Long? = null,
        val text: String? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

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

    /**
     * Wysłanie krótkiego komunikatu na powiadomienie.
     * Encoded under serial name "send_notification"; absent fields decode to these defaults.
     */
    @Serializable
    @SerialName("send_notification")
    data class SendNotification(
        val text: String,
        val to: List<String> = emptyList(),
        val push: Boolean = false,
        override val start: StartMode = StartMode.WithPrevious
    ) : DoStep

    /**
     * Encoded as "stop_audio"; asset is required, start defaults to WithPrevious.
     */
    @Serializable
    @SerialName("stop_audio")
    data class StopAudio(
        val asset: String,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /**
     * Serialized under key "do" as "wait_blink"; timeoutMs defaults to null when absent.
     */
    @Serializable
    @SerialName("wait_blink")
    @JsonClassDiscriminator("do")
    data class WaitBlink(
        @SerialName("timeout_ms") val timeoutMs: Long? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /**
     * Tagged "wait_pose" under "do"; pose is required, holdMs defaults to 2000, timeoutMs null.
     */
    @Serializable
    @SerialName("wait_pose")
    @JsonClassDiscriminator("do")
    data class WaitPose(
        val pose: String,
        @SerialName("hold_ms") val holdMs: Long = 2_000,
        @SerialName("timeout_ms") val timeoutMs: Long? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep
}
