/*
 * Receives each batch of engine actions, passes the whole batch to the overlay if one exists, then
 * handles the actions one by one in list order. Every action is launched to each integration
 * output, and audio actions change the audio player's loaded-track and pending maps while holding
 * its lock. A new track is only queued inside the lock; its loading is launched afterwards,
 * outside the lock, with the epoch read when it was queued.
 */
package com.ixlaren.drop.service

import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.overlay.DropAudioPlayer
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

/** Collects engine actions and dispatches them to the overlay, integrations and audio. */
internal class ActionSink(private val service: DropService) : FlowCollector<List<EngineAction>> {
    override suspend fun emit(value: List<EngineAction>) {
        // Runs before the overlay is read, so the onActions call below goes to whatever overlay is
        // attached after the refresh.
        service.refreshOverlayAttachment()
        service.overlay?.onActions(value)
        for (action in value) {
            // Relay the action to every output integration, fire-and-forget on the
            // active integration scope; without an active scope this is a no-op.
            val integrationDispatch = service.integrationDispatch
            integrationDispatch.active?.let { scope ->
                for (output in integrationDispatch.outputs) {
                    scope.launch { output.onAction(action) }
                }
            }
            when (action) {
                is EngineAction.PlayAudio -> {
                    val audioPlayer = service.audio
                    if (audioPlayer != null) {
                        val asset = action.asset
                        val looped = action.looped
                        val volume = action.volume
                        val play = action.play
                        // Non-null only when a new pending track was queued and still has to be loaded.
                        val epoch = synchronized(audioPlayer.lock) {
                            // A released player takes no new work, and returning null also skips
                            // the load launch below.
                            if (audioPlayer.released) return@synchronized null
                            val track = audioPlayer.players[asset]
                            if (track != null) {
                                // An already loaded track is updated in place: volume is clamped
                                // to 0..1 (1.4 becomes 1.0, -0.2 becomes 0.0) and applied to both
                                // channels. A throw from the player is swallowed, but the play and
                                // looped flags are still recorded.
                                val clamped = volume.coerceIn(0f, 1f)
                                runCatching {
                                    track.player.setVolume(clamped, clamped)
                                    track.player.isLooping = looped
                                }
                                track.play = play
                                track.looped = looped
                                return@synchronized null
                            }
                            // A track that is still loading only has its pending settings
                            // overwritten. Clearing stopped undoes an earlier StopAudio, and no
                            // second load is started.
                            val pending = audioPlayer.pending[asset]
                            if (pending != null) {
                                pending.volume = volume
                                pending.looped = looped
                                pending.play = play
                                pending.stopped = false
                                return@synchronized null
                            }
                            // This is the first request for this asset, so a fresh pending entry
                            // is queued and the current epoch is returned, which triggers a load.
                            val created = DropAudioPlayer.Pending()
                            created.volume = volume
                            created.looped = looped
                            created.play = play
                            created.stopped = false
                            audioPlayer.pending[asset] = created
                            audioPlayer.epoch
                        }
                        if (epoch != null) {
                            // Loading runs on the player's own scope so the lock is not held
                            // during it.
                            audioPlayer.scope.launch { audioPlayer.prepare(asset, epoch) }
                        }
                    }
                }
                is EngineAction.StopAudio -> {
                    val audioPlayer = service.audio
                    if (audioPlayer != null) {
                        synchronized(audioPlayer.lock) {
                            // A pending load is only flagged as stopped. A loaded track is removed
                            // from the map, then stopped and released; a failing stop is ignored,
                            // and release still runs.
                            audioPlayer.pending[action.asset]?.stopped = true
                            audioPlayer.players.remove(action.asset)?.let { track ->
                                runCatching { track.player.stop() }
                                track.player.release()
                            }
                        }
                    }
                }
                EngineAction.StopAllAudio -> {
                    val audioPlayer = service.audio
                    // Stopping every track is left to the player. Nothing happens if there is no
                    // audio player.
                    audioPlayer?.stopAll()
                }
                else -> Unit
            }
        }
    }
}
