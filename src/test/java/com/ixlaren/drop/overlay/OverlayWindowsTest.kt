package com.ixlaren.drop.overlay

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.WindowManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.Scope
import android.content.Intent
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.service.DropService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayWindowsTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val controller = ComposeOverlayController(context)
    private val wm = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java))

    // Frames come as the clock advances, so the effect clock's frame loop (word rain, spiral) lets the looper idle.
    @Before fun pace() = ShadowChoreographer.setPaused(true)

    @After fun end() = controller.dispose()

    /** Lets the overlay settle; the state writes are sent to their observers first, as the frame loop would. */
    private fun idle() {
        repeat(3) {
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** The overlay windows on screen with their layout params. */
    private fun shown() = wm.views.filter { it.visibility == View.VISIBLE }
        .map { it.layoutParams as WindowManager.LayoutParams }

    private fun start(id: Long, effect: String, scope: Scope, region: DropRect?) = controller.onActions(
        listOf(EngineAction.StartEffect(id, effect, scope, region, Envelope(0, 0), z = 1)),
    )

    @Test
    fun aRegionEffectGetsAnOverlayWindowThatFollowsItsRegionAndGoesOnStop() {
        start(1, "black_bar", Scope.Region, DropRect(10f, 20f, 100f, 50f))
        idle()
        val window = shown().single()
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window.type)
        assertEquals(listOf(10, 20, 100, 50), listOf(window.x, window.y, window.width, window.height))
        assertTrue(controller.compositor.instances.getValue(1).spec is EffectSpec.BlackBar)

        controller.onActions(listOf(EngineAction.UpdateEffectRegion(1, DropRect(200f, 300f, 120f, 40f), 0, 0)))
        idle()
        val moved = shown().single()
        assertEquals(listOf(200, 300, 120, 40), listOf(moved.x, moved.y, moved.width, moved.height))

        controller.onActions(listOf(EngineAction.StopEffect(1, 0)))
        idle()
        assertTrue(shown().isEmpty())
        assertTrue(controller.compositor.instances.isEmpty())
    }

    @Test
    fun wholeScreenEffectsShareOneFullScreenWindowWhileLive() {
        start(1, "black_bar", Scope.WholeScreen, null)
        start(2, "redacted_bar", Scope.Region, DropRect(0f, 0f, 50f, 10f))
        idle()
        val windows = shown()
        assertEquals(2, windows.size)
        assertTrue(windows.all { it.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY })
        assertTrue(windows.any { it.width == WindowManager.LayoutParams.MATCH_PARENT })
        
        controller.onActions(listOf(EngineAction.StopEffect(1, 0), EngineAction.StopEffect(2, 0)))
        idle()
        assertTrue(shown().isEmpty())
    }

    @Test
    fun eachRegionEffectGetsAWindowOfItsRegionWithItsLookAndGoesAfterItsDecay() {
        val effects = listOf("error_windows", "redacted_bar", "flash_card", "countdown", "word_rain", "hypno_spiral")
        effects.forEachIndexed { i, name -> start(i + 1L, name, Scope.Region, DropRect(10f + i * 50, 20f, 40f, 30f)) }
        idle()
        val windows = shown()
        effects.forEachIndexed { i, name ->
            assertTrue(name, windows.any { listOf(it.x, it.y, it.width, it.height) == listOf(10 + i * 50, 20, 40, 30) })
        }
        // The censor is labelled as a fake OS dialog; each effect has its own look, and the shared clock runs for the animated ones.
        val censor = controller.compositor.instances.getValue(1).spec as com.ixlaren.drop.core.model.LabelledCensorSpec
        assertTrue(censor.style.dialog)
        assertTrue(effects.indices.none { controller.compositor.instances.getValue(it + 1L).spec is EffectSpec.BlackBar })
        assertTrue(controller.compositor.instances.getValue(5).spec is EffectSpec.WordRain)
        assertTrue(controller.compositor.instances.getValue(6).spec is EffectSpec.HypnoSpiral)
        assertTrue(controller.clock.floatValue > 0f)

        controller.onActions(effects.indices.map { EngineAction.StopEffect(it + 1L, 300) })
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        idle()
        assertTrue(shown().isEmpty())
        assertTrue(controller.compositor.instances.isEmpty())
    }

    @Test
    fun highRiskEffectsAreNotShownWhileTheSettingDisablesThem() {
        runBlocking { com.ixlaren.drop.AppGraph.settingsRepository.update { it.copy(disableHighRiskEffects = true) } }
        val gated = ComposeOverlayController(context)
        repeat(5) { idle(); Thread.sleep(50) }
        gated.onActions(listOf(
            EngineAction.StartEffect(1, "glitch", Scope.WholeScreen, null, Envelope(0, 0), z = 1),
            EngineAction.StartEffect(2, "black_bar", Scope.WholeScreen, null, Envelope(0, 0), z = 2),
        ))
        idle()
        assertEquals(EffectSpec.Gated, gated.compositor.instances.getValue(1).spec)
        assertTrue(gated.compositor.instances.getValue(2).spec is EffectSpec.BlackBar)
        gated.dispose()
    }

    @Test
    fun theWindowDrawsItsEffect() {
        controller.onActions(listOf(EngineAction.StartEffect(1, "countdown", Scope.Region, DropRect(0f, 0f, 400f, 300f), Envelope(0, 0), SystemClock.elapsedRealtime() + 125_000L, z = 1)))
        idle()
        val view = wm.views.single { it.visibility == View.VISIBLE } as ViewGroup
        val root = view.getChildAt(0) as ViewRootForTest
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
        // 125 s left shows as 2:05.
        assertTrue("2:05" in texts(root.semanticsOwner.unmergedRootSemanticsNode))
    }

    @Test
    fun typingThePhraseIntoTheCoverWindowUncoversIt() {
        val unlocked = mutableListOf<Long>()
        controller.compositor.onUnlocked = { unlocked += it }
        start(1, "type_to_unlock", Scope.Region, DropRect(0f, 0f, 400f, 300f))
        idle()
        val window = shown().single()
        // The topmost answer cover takes the keyboard.
        assertEquals(0, window.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        val view = wm.views.single { it.visibility == View.VISIBLE } as ViewGroup
        val root = view.getChildAt(0) as ViewRootForTest
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        val field = all(root.semanticsOwner.unmergedRootSemanticsNode).first { it.config.getOrNull(SemanticsProperties.TestTag) == "answer" }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("i will behave"))
        idle()
        assertTrue(controller.compositor.instances.getValue(1).revealed)
        assertEquals(listOf(1L), unlocked)
        assertTrue(controller.compositor.coverRegions.value.isEmpty())
        assertTrue(shown().isEmpty())
    }

    /** The texts the window of [view] shows. */
    private fun texts(view: View): List<String> {
        val root = (view as ViewGroup).getChildAt(0) as? ViewRootForTest ?: return emptyList()
        fun of(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { of(it) }
        return of(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    /** A running session whose level holds [rules], its overlay up; [fire] fires one as the home tile does. */
    private fun session(rules: String): ServiceController<DropService> {
        ShadowSettings.setCanDrawOverlays(true)
        freshGraph()
        DropService._state.value = com.ixlaren.drop.core.service.ServiceState()
        runBlocking {
            AppGraph.profileRepository.save(DropJson.decodeFromString(Profile.serializer(), """{"levels":[{"id":"l0","name":"Soft","rules":[$rules]}]}"""))
        }
        val service = Robolectric.buildService(DropService::class.java).create()
        service.withIntent(Intent(context, DropService::class.java)).startCommand(0, 1)
        until { DropService.state.value.running && service.get().overlay != null }
        return service
    }

    private fun fire(service: ServiceController<DropService>, rule: String) =
        service.withIntent(Intent(context, DropService::class.java).setAction(DropService.ACTION_FIRE_RULE).putExtra("rule_id", rule)).startCommand(0, 2)

    /** The session's overlay windows on screen. */
    private fun sessionWindows() = wm.views.filter { it.visibility == View.VISIBLE }

    @Test
    fun aRulesCountdownCountsDownItsLengthUnderItsLabelAndColour() {
        val service = session("""{"id":"c","when":{"kind":"manual"},"do":[{"do":"apply_effect","effect":"countdown","scope":"whole_screen","length":{"until":"for","duration_ms":125000}}]}""")
        fire(service, "c")
        until { sessionWindows().any { "Take a break" in texts(it) } }
        val shown = texts(sessionWindows().single { "Take a break" in texts(it) })
        // The engine's end time and the readout share one clock: about 125 s left.
        assertTrue(shown.toString(), shown.any { it == "2:05" || it == "2:04" })
    }

    @Test
    fun anOnScreenDisplayShowsItsTemplateFilledFromTheEnginesVariables() {
        val service = session("""{"id":"o","lifetime":{"until":"turned_off"},"when":{"kind":"manual"},"do":[{"do":"set_var","name":"score","value":5},
            {"do":"apply_effect","effect":"on_screen_display","scope":"whole_screen","style":{"text":"score {score}"}}]}""")
        fire(service, "o")
        until { sessionWindows().any { "score 5" in texts(it) } }
    }

    @Test
    fun typingTheAnswerIntoAWholeScreenCoverEndsItsRule() {
        val service = session("""{"id":"t","lifetime":{"until":"turned_off"},"when":{"kind":"manual"},"do":[{"do":"apply_effect","effect":"type_to_unlock","scope":"whole_screen"}]}""")
        fire(service, "t")
        until { DropService.liveRules.value == setOf("t") && sessionWindows().any { texts(it).isNotEmpty() } }
        // The cover's window fills the screen and takes the keyboard.
        val window = sessionWindows().single()
        val params = window.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width)
        assertEquals(0, params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        val root = (window as ViewGroup).getChildAt(0) as ViewRootForTest
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        val field = all(root.semanticsOwner.unmergedRootSemanticsNode).first { it.config.getOrNull(SemanticsProperties.TestTag) == "answer" }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("i will behave"))
        // The right answer reaches the engine: the rule ends and its cover goes.
        until { DropService.liveRules.value.isEmpty() && sessionWindows().isEmpty() }
    }

    @Test
    fun aProfilesSavedLookForAnEffectIsTheOneShown() {
        val service = session("""{"id":"c","lifetime":{"until":"turned_off"},"when":{"kind":"manual"},"do":[{"do":"apply_effect","effect":"countdown","scope":"whole_screen"}]}""")
        runBlocking { AppGraph.profileRepository.setEffectOverride("countdown", buildJsonObject { put("label", JsonPrimitive("Sit still")) }) }
        fire(service, "c")
        until { sessionWindows().any { "Sit still" in texts(it) } }
    }
}
