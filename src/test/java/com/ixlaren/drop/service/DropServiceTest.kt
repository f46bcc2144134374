package com.ixlaren.drop.service

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Profile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.snapshots.Snapshot
import java.time.Duration
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The session service as the app drives it: intents to DropService, the engine behind it. */
@RunWith(RobolectricTestRunner::class)
class DropServiceTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun send(service: ServiceController<DropService>, action: String?, extras: Intent.() -> Unit = {}) {
        service.withIntent(Intent(app, DropService::class.java).setAction(action).apply(extras)).startCommand(0, 1)
    }

    private fun powerOn(extraRule: String? = null, prepare: suspend () -> Unit = {}): ServiceController<DropService> {
        freshGraph()
        runBlocking { prepare() }
        // The state is per JVM: another test may have left it running or locked.
        DropService._state.value = com.ixlaren.drop.core.service.ServiceState()
        runBlocking {
            AppGraph.profileRepository.save(DropJson.decodeFromString(Profile.serializer(), """{"levels":[
                {"id":"l0","name":"Soft","rules":[{"id":"m","when":{"kind":"manual"},"do":[{"do":"apply_effect","effect":"blush","scope":"whole_screen"}]}${extraRule?.let { ",$it" } ?: ""}]},
                {"id":"l1","name":"Deep","rules":[]}]}"""))
        }
        val service = Robolectric.buildService(DropService::class.java).create()
        send(service, null)
        until { DropService.state.value.running }
        return service
    }

    @Test
    fun powerOnFireLevelAndOff() {
        val service = powerOn()
        assertTrue(shadowOf(service.get()).isLastForegroundNotificationAttached)
        assertFalse(DropService.state.value.capturing)

        send(service, DropService.ACTION_FIRE_RULE) { putExtra("rule_id", "m") }
        until { service.get().runtime?.actions?.replayCache?.lastOrNull()?.any { it is EngineAction.StartEffect } == true }
        until { DropService.liveRules.value == setOf("m") }

        // STOP_ALL_EFFECTS ends the effects and keeps the session.
        send(service, DropService.ACTION_STOP_ALL_EFFECTS)
        until { DropService.liveRules.value.isEmpty() }
        assertTrue(service.get().runtime!!.actions.replayCache.last().any { it is EngineAction.StopEffect })
        assertTrue(DropService.state.value.running)

        send(service, DropService.ACTION_LEVEL_DELTA) { putExtra("level_delta", 1) }
        until { DropService.state.value.currentLevel == 1 }
        assertEquals("Deep", service.get().currentLevelName)

        send(service, DropService.ACTION_STOP)
        until { !DropService.state.value.running }
        assertEquals(SessionEnd.User, DropService.lastEnd.value)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /** The overlay windows on screen. */
    private fun shownWindows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filter { it.visibility == View.VISIBLE }

    @Test
    fun theEnginesEffectsAndTestEffectShowInOverlayWindows() {
        ShadowSettings.setCanDrawOverlays(true)
        val service = powerOn()
        send(service, DropService.ACTION_FIRE_RULE) { putExtra("rule_id", "m") }
        // ActionSink hands the engine's StartEffect to the overlay, which gives it a window.
        until { service.get().overlay?.compositor?.instances?.values?.any { it.effectName == "blush" } == true }
        until { Snapshot.sendApplyNotifications(); shownWindows().isNotEmpty() }

        send(service, DropService.ACTION_TEST_EFFECT) { putExtra("effect", "countdown") }
        until { service.get().overlay!!.compositor.instances.values.any { it.effectName == "countdown" } }
        // It goes again after its moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DropService.TEST_EFFECT_MS + 500))
        until { service.get().overlay!!.compositor.instances.values.none { it.effectName == "countdown" } }

        send(service, DropService.ACTION_STOP)
        until { !DropService.state.value.running }
        assertNull(service.get().overlay)
        assertTrue(shownWindows().isEmpty())
    }

    @Test
    fun aRulesAudioPlaysOnTheSessionsPlayer() {
        val media = java.io.File(app.filesDir, "media").apply { mkdirs() }
        val bell = java.io.File(media, "bell.ogg").apply { writeBytes(ByteArray(16)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bell.path), ShadowMediaPlayer.MediaInfo(5_000, 0))
        val service = powerOn("""{"id":"a","when":{"kind":"manual"},"do":[{"do":"play_audio","asset":"bell.ogg","looped":true}]}""")
        send(service, DropService.ACTION_FIRE_RULE) { putExtra("rule_id", "a") }
        until { service.get().audio?.players?.get("bell.ogg")?.player?.isPlaying == true }
        send(service, DropService.ACTION_STOP)
        until { !DropService.state.value.running }
        assertNull(service.get().audio)
    }

    @Test
    fun aStepAfterAOneShotSoundStartsWhenTheSoundHasPlayed() {
        ShadowSettings.setCanDrawOverlays(true)
        val media = java.io.File(app.filesDir, "media").apply { mkdirs() }
        val bell = java.io.File(media, "bell.ogg").apply { writeBytes(ByteArray(16)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bell.path), ShadowMediaPlayer.MediaInfo(1_000, 0))
        val service = powerOn("""{"id":"a","when":{"kind":"manual"},"do":[{"do":"play_audio","asset":"bell.ogg"},
            {"do":"apply_effect","effect":"blush","scope":"whole_screen","start":"after_previous"}]}""")
        send(service, DropService.ACTION_FIRE_RULE) { putExtra("rule_id", "a") }
        until { service.get().audio?.players?.get("bell.ogg")?.player?.isPlaying == true }
        assertTrue(service.get().overlay!!.compositor.instances.isEmpty())
        // The bell plays its second out; then the effect comes.
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            service.get().overlay!!.compositor.instances.values.any { it.effectName == "blush" }
        }
    }

    @Test
    fun withoutPremiumTheSessionEndsAfterItsTrialAndWithPremiumItRuns() {
        // The online store is one per process: another test may have left it premium.
        val service = powerOn { AppGraph.onlineStore.setPremium(false) }
        // No premium state comes within 45 s: the unlock re-check (signed out) fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        until { !DropService.state.value.running }
        assertEquals(SessionEnd.TestOver, DropService.lastEnd.value)
        assertTrue(com.ixlaren.drop.unlock.MobileUnlock.prompt.value)
        com.ixlaren.drop.unlock.MobileUnlock.dismiss()
        service.destroy()

        runBlocking { AppGraph.onlineStore.setPremium(true) }
        val paid = Robolectric.buildService(DropService::class.java).create()
        send(paid, null)
        until { DropService.state.value.running }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        assertTrue(DropService.state.value.running)
    }

    @Test
    fun aRuleAddedWhileTheSessionRunsFiresOnTheLevelItWasOn() {
        val service = powerOn()
        send(service, DropService.ACTION_LEVEL_DELTA) { putExtra("level_delta", 1) }
        until { DropService.state.value.currentLevel == 1 }
        // The rule editor saves the active profile with a new rule on the Deep level.
        runBlocking {
            val profile = AppGraph.profileRepository.current()
            val deep = profile.levels[1]
            val added = profile.levels[0].rules[0].copy(id = "x")
            AppGraph.profileRepository.save(profile.copy(levels = listOf(profile.levels[0], deep.copy(rules = listOf(added)))))
        }
        until { service.get().runtime?.profile?.levels?.get(1)?.rules?.size == 1 }
        send(service, DropService.ACTION_FIRE_RULE) { putExtra("rule_id", "x") }
        until { DropService.liveRules.value == setOf("x") }
        assertEquals(1, DropService.state.value.currentLevel)
    }

    /** Runs the main looper's clock on (the session's clock ticks each second) until [what]. */
    private fun ticking(what: () -> Boolean) = until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); what() }

    @Test
    fun lockedSessionRefusesStopUntilTheLockExpiresByItself() {
        // Premium, so the trial's end doesn't come while the clock runs on.
        val service = powerOn { AppGraph.onlineStore.setPremium(true) }
        runBlocking { AppGraph.sessionStore.update { it.copy(lock = LockPolicy.UntilTime(System.currentTimeMillis() + 1_500)) } }
        send(service, DropService.ACTION_STOP)
        until { DropService.state.value.session.lock != null }
        assertTrue(DropService.state.value.running)

        ticking { DropService.state.value.session.lock == null }
        assertTrue(DropService.state.value.running)
        send(service, DropService.ACTION_STOP)
        until { !DropService.state.value.running }
        assertEquals(SessionEnd.User, DropService.lastEnd.value)
    }

    @Test
    fun aShortAutoOffTurnsTheSessionOffByItself() {
        powerOn {
            AppGraph.onlineStore.setPremium(true)
            AppGraph.settingsRepository.update { it.copy(autoOffDefaultMs = 1_000) }
        }
        assertTrue(DropService.state.value.session.autoOffAt != null)
        ticking { !DropService.state.value.running }
        assertEquals(SessionEnd.AutoOff, DropService.lastEnd.value)
        assertFalse(runBlocking { AppGraph.sessionStore.current() }.enabled)
    }

    @Test
    fun aChangedClearAfterMissesSettingReachesTheRunningEngine() {
        val service = powerOn("""{"id":"n","when":{"kind":"nsfw","classes":["porn"],"min_confidence":0.5},"do":[{"do":"apply_effect","effect":"blush","scope":"whole_screen"}]}""") {
            AppGraph.onlineStore.setPremium(true)
        }
        val rt = service.get().runtime!!
        // The setting's default (1 miss) reaches the engine first; then the user sets 0.
        until { rt.uncoverAfter == 1 }
        runBlocking { AppGraph.settingsRepository.update { it.copy(nsfwClearAfterMisses = 0) } }
        until { rt.uncoverAfter == 0 && rt.commands.isEmpty }
        endsAtTheFirstMiss(rt)
    }

    /** One pass sees it, the next misses it: with 0 misses allowed the effect ends (with more it stays). */
    private fun endsAtTheFirstMiss(rt: com.ixlaren.drop.core.engine.EngineRuntime) {
        rt.events.trySend(EngineEvent.NsfwSeen("porn", 0.9f, DropRect(0f, 0f, 10f, 10f)))
        rt.events.trySend(EngineEvent.NsfwPassEnd)
        until { DropService.liveRules.value == setOf("n") }
        rt.events.trySend(EngineEvent.NsfwPassEnd)
        ticking { DropService.liveRules.value.isEmpty() }
    }

    @Test
    fun theClearAfterMissesSettingOutlivesAProfileEdit() {
        val service = powerOn("""{"id":"n","when":{"kind":"nsfw","classes":["porn"],"min_confidence":0.5},"do":[{"do":"apply_effect","effect":"blush","scope":"whole_screen"}]}""") {
            AppGraph.onlineStore.setPremium(true)
            AppGraph.settingsRepository.update { it.copy(nsfwClearAfterMisses = 0) }
        }
        val rt = service.get().runtime!!
        until { rt.uncoverAfter == 0 && rt.commands.isEmpty }
        // The profile is edited while it runs (its own clear-after is 5): the engine keeps the setting.
        runBlocking { AppGraph.profileRepository.save(AppGraph.profileRepository.current().let { it.copy(nsfwClearAfterMisses = 5, levels = it.levels.map { l -> l.copy(name = l.name + "!") }) }) }
        until { rt.profile?.levels?.first()?.name == "Soft!" }
        endsAtTheFirstMiss(rt)
        runBlocking { AppGraph.settingsRepository.update { it.copy(nsfwClearAfterMisses = 1) } }
    }

    @Test
    fun withAutoLockTheSessionStartsLockedForTheLockDuration() {
        val before = System.currentTimeMillis()
        powerOn { AppGraph.settingsRepository.update { it.copy(autoLock = true, lockDurationMs = 900_000L) } }
        // The settings store outlives the test: later sessions start unlocked.
        runBlocking { AppGraph.settingsRepository.update { it.copy(autoLock = false) } }
        val lock = DropService.state.value.session.lock as LockPolicy.UntilTime
        assertTrue(lock.unixMs >= before + 900_000L && lock.unixMs <= System.currentTimeMillis() + 900_000L)
    }
}
