package com.ixlaren.drop.core.engine

import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.ffi.FfiEngineBridge
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The running engine's holder for one session: what the service and the UI send it (events,
 * commands, profile swaps) and what it publishes (actions, level, colour probes, live rules).
 * DropService.runSessionLoop drains the channels into the engine.
 */
class EngineRuntime(private val clock: () -> Long = System::currentTimeMillis) {
    sealed interface Command {
        data class OwnedEvent(val event: EngineEvent, val ownerId: String) : Command
        data object StopAllEffects : Command
        data class SetUncoverAfter(val misses: Int) : Command
        data class StopRule(val ruleId: String) : Command
        data class SetFrameSize(val width: Int, val height: Int) : Command
        data class StopInstance(val instance: Long) : Command
        data class AudioEnded(val instance: Long) : Command
        /** Stops the fires [ownerId] owns; [stopped] gets how many effects went. */
        data class StopOwned(val ownerId: String, val stopped: CompletableDeferred<Int>) : Command
    }

    /** A new profile for the running engine; [sameProfile] when it is the same profile reloaded. */
    data class ProfileSwap(val profile: Profile, val sameProfile: Boolean)

    val events = Channel<EngineEvent>(Channel.UNLIMITED)
    val commands = Channel<Command>(Channel.UNLIMITED)
    val profileSwaps = Channel<ProfileSwap>(Channel.CONFLATED)

    val _actions = MutableSharedFlow<List<EngineAction>>(replay = 1, extraBufferCapacity = 64)
    val actions: SharedFlow<List<EngineAction>> = _actions

    val _currentLevel = MutableStateFlow(0)
    val currentLevel: StateFlow<Int> = _currentLevel

    val colourProbes = MutableStateFlow<List<ColourProbe>>(emptyList())

    /** Ids of the rules with an effect on screen. */
    val _liveRules = MutableStateFlow<Set<String>>(emptySet())
    val liveRules: StateFlow<Set<String>> = _liveRules

    val _nsfwMisses = MutableStateFlow(0)
    /** The stored "clear after safe frames" setting; null until it reaches the session. */
    var uncoverAfter: Int? = null

    /** The running engine; null outside the session loop. */
    @Volatile var live: FfiEngineBridge? = null

    /** The profile the engine runs; set by [live]. */
    @Volatile var profile: Profile? = null

    @Volatile var stopped = false
        private set

    /** Takes [p] as the running profile and hands it back for the engine, with the stored [uncoverAfter]. */
    fun live(p: Profile): Profile {
        profile = uncoverAfter?.let { p.copy(nsfwClearAfterMisses = it) } ?: p
        return profile!!
    }

    fun now(): Long = clock()

    suspend fun submit(event: EngineEvent) = events.send(event)

    fun stopRule(ruleId: String) {
        commands.trySend(Command.StopRule(ruleId))
    }

    /** Ends one instance, e.g. a cover whose answer was given. */
    fun stopInstance(instance: Long) {
        commands.trySend(Command.StopInstance(instance))
    }

    /** A one-shot sound has played to its end. */
    fun audioEnded(instance: Long) {
        commands.trySend(Command.AudioEnded(instance))
    }

    /**
     * Stops every effect the fires of control session [ownerId] started (its owned events) and
     * returns how many; 0 when the session loop doesn't answer (no engine, or it ended).
     */
    suspend fun stopOwned(ownerId: String): Int {
        val stopped = CompletableDeferred<Int>()
        if (commands.trySend(Command.StopOwned(ownerId, stopped)).isFailure) return 0
        return withTimeoutOrNull(2_000L) { stopped.await() } ?: 0
    }

    fun setFrameSize(width: Int, height: Int) {
        commands.trySend(Command.SetFrameSize(width, height))
    }

    /** Ends the session loop; channels close so pending sends fail. */
    fun stop() {
        stopped = true
        events.close()
        commands.close()
        profileSwaps.close()
    }
}
