package com.ixlaren.drop.overlay

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DropAudioPlayerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var player: DropAudioPlayer

    @Before
    fun setUp() {
        val media = File(context.filesDir, "media").apply { mkdirs() }
        for (name in listOf("bell.ogg", "drone.ogg")) {
            val file = File(media, name).apply { writeBytes(ByteArray(16)) }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(5_000, 0))
        }
        player = DropAudioPlayer(context)
    }

    /** What the action sink does for a PlayAudio of a track not yet loaded. */
    private fun play(asset: String, volume: Float, looped: Boolean): DropAudioPlayer.Pending {
        val pending = DropAudioPlayer.Pending().apply { this.volume = volume; this.looped = looped; play = 1 }
        val epoch = synchronized(player.lock) { player.pending[asset] = pending; player.epoch }
        player.prepare(asset, epoch)
        return pending
    }

    @Test
    fun playAudioStartsTheAssetAndStopAllEndsIt() {
        play("bell.ogg", 1.5f, looped = true)
        val track = player.players.getValue("bell.ogg")
        assertTrue(track.player.isPlaying)
        assertTrue(track.player.isLooping)
        assertTrue(player.pending.isEmpty())

        player.stopAll()
        assertTrue(player.players.isEmpty())
        assertEquals(1L, player.epoch)
    }

    @Test
    fun aTrackStoppedOrOutdatedWhileLoadingNeverStarts() {
        val pending = DropAudioPlayer.Pending().apply { stopped = true }
        synchronized(player.lock) { player.pending["bell.ogg"] = pending }
        player.prepare("bell.ogg", player.epoch)
        assertFalse("bell.ogg" in player.players)

        // A StopAll between queueing and loading makes the load stale.
        synchronized(player.lock) { player.pending["drone.ogg"] = DropAudioPlayer.Pending() }
        val epoch = player.epoch
        player.stopAll()
        player.prepare("drone.ogg", epoch)
        assertTrue(player.players.isEmpty())
    }

    @Test
    fun aMissingAssetIsDropped() {
        play("gone.ogg", 1f, looped = false)
        assertTrue(player.players.isEmpty())
        assertTrue(player.pending.isEmpty())
    }

    @Test
    fun afterReleaseNothingPlays() {
        player.release()
        play("bell.ogg", 1f, looped = false)
        assertTrue(player.released)
        assertTrue(player.players.isEmpty())
    }
}
