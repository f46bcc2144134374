package com.ixlaren.drop.overlay

import android.content.Context
import android.media.MediaPlayer
import com.ixlaren.drop.core.service.EngineGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.File

/**
 * Plays the engine's audio assets from the media folder, one [MediaPlayer] per asset. The action
 * sink queues a [Pending] entry under [lock] and calls [prepare]; a later StopAudio or StopAll
 * applies to a track still loading as well.
 */
class DropAudioPlayer(context: Context) {
    /** Settings of a track still loading; the latest PlayAudio wins. */
    class Pending {
        var volume = 1f
        var looped = false
        var play = 0L
        var stopped = false
    }

    /** A loaded, playing track. */
    class Track(val player: MediaPlayer, var play: Long, var looped: Boolean)

    private val root = File(context.filesDir, "media")
    val lock = Any()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val players = HashMap<String, Track>()
    val pending = HashMap<String, Pending>()

    /** Bumped by [stopAll], so loads begun before it don't start playing after it. */
    var epoch = 0L
    var released = false

    /** Loads [asset] and starts it with its pending settings, unless stopped meanwhile. */
    fun prepare(asset: String, epoch: Long) {
        val player = MediaPlayer()
        try {
            player.setDataSource(File(root, asset).path)
            player.prepare()
        } catch (e: Exception) {
            player.release()
            synchronized(lock) { if (this.epoch == epoch) pending.remove(asset) }
            return
        }
        synchronized(lock) {
            val wanted = if (released || this.epoch != epoch) null else pending.remove(asset)
            if (wanted == null || wanted.stopped) {
                player.release()
                return
            }
            val volume = wanted.volume.coerceIn(0f, 1f)
            player.setVolume(volume, volume)
            player.isLooping = wanted.looped
            // A track that plays to its end is done; the engine hears so, and its next step may start.
            player.setOnCompletionListener { done ->
                val ended = synchronized(lock) { players[asset]?.takeIf { it.player === done }?.also { players.remove(asset) } }
                if (ended != null) {
                    done.release()
                    EngineGateway.runtime?.audioEnded(ended.play)
                }
            }
            player.start()
            players.put(asset, Track(player, wanted.play, wanted.looped))?.player?.release()
        }
    }

    /** Stops and releases every track, and drops the loads in flight. */
    fun stopAll() {
        synchronized(lock) {
            epoch++
            pending.clear()
            for (track in players.values) {
                runCatching { track.player.stop() }
                track.player.release()
            }
            players.clear()
        }
    }

    fun release() {
        synchronized(lock) { released = true }
        stopAll()
        scope.cancel()
    }
}
