package com.ixlaren.drop.core.engine

import com.ixlaren.drop.core.model.ButtplugEndAction
import com.ixlaren.drop.core.model.ButtplugOutput
import com.ixlaren.drop.core.model.ButtplugValue
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.ShockKind
import kotlinx.serialization.json.JsonObject

/**
 * EngineAction — a side effect the engine asks its host to perform.
 */
sealed interface EngineAction {
    /** An overlay flash of [word] on the [bg] color for [durationMs]. */
    data class Flash(val bg: HexColor, val word: String, val durationMs: Long, val literal: Boolean) : EngineAction

    /** A visual effect started drawing in a layer. */
    data class StartEffect(
        val instance: Long,
        val effect: String,
        val scope: Scope,
        val region: DropRect?,
        val envelope: Envelope,
        val endsAtMs: Long? = null,
        /** The layer's draw order. */
        val z: Long,
        /** Extra style data handed to the effect renderer. */
        val style: JsonObject? = null,
        /** Text drawn into this layer's region. */
        val matchedText: MatchedText? = null,
        val literal: Boolean = false,
    ) : EngineAction

    /** An active effect's region moved. */
    data class UpdateEffectRegion(val instance: Long, val region: DropRect, val atMs: Long, val sinceMs: Long) : EngineAction

    /** A text effect's matched text changed to [source], or was cleared (null). */
    data class UpdateEffectText(val instance: Long, val source: MatchedText?) : EngineAction

    /** An effect stops, fading out over [decayMs]. */
    data class StopEffect(val instance: Long, val decayMs: Long) : EngineAction

    /** A Buttplug device command for [output] with [value] on [device]. */
    data class Buttplug(
        val instance: Long,
        val output: ButtplugOutput,
        val value: ButtplugValue,
        val device: String?,
        val force: Boolean,
    ) : EngineAction

    /** What a Buttplug output does when its command ends. */
    data class ButtplugEnd(val instance: Long, val output: ButtplugOutput, val onEnd: ButtplugEndAction, val device: String?) : EngineAction

    /** Plays [asset], looped or not, at [volume]. */
    data class PlayAudio(val asset: String, val looped: Boolean, val volume: Float, val play: Long) : EngineAction

    /** Stops the audio of [asset]. */
    data class StopAudio(val asset: String) : EngineAction

    /** Stops all playing audio. */
    data object StopAllAudio : EngineAction

    /** The session level changed to [levelId] at [index]. */
    data class LevelChanged(val index: Int, val levelId: String) : EngineAction

    /** Sends [text] to the recipients [to], optionally as a push notification. */
    data class SendNotification(val text: String, val to: List<String>, val push: Boolean) : EngineAction

    /** Adds [seconds] to the Chaster lock. */
    data class ChasterAddTime(val seconds: Int) : EngineAction

    /** Sends an OpenShock command of [kind] at [intensity] for [durationMs]. */
    data class OpenShock(val kind: ShockKind, val intensity: Int, val durationMs: Long) : EngineAction

    /** A variable [name] changed to [text]. */
    data class VarChanged(val name: String, val text: String) : EngineAction
}
