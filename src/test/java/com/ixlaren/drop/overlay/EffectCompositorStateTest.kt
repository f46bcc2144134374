package com.ixlaren.drop.overlay

import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiFrameClock
import android.os.Handler
import kotlinx.coroutines.android.asCoroutineDispatcher
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.Scope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EffectCompositorStateTest {
    private val scope = CoroutineScope(SupervisorJob() + Handler(Looper.getMainLooper()).asCoroutineDispatcher() + AndroidUiFrameClock(Choreographer.getInstance()))
    private val compositor = EffectCompositorState(scope, { _, _ -> Dressing(EffectSpec.BlackBar()) }, { it }, { _, _ -> "" })

    @After fun end() = scope.cancel()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun start(id: Long, scope: Scope, region: DropRect?) =
        compositor.onActions(listOf(EngineAction.StartEffect(id, "black_bar", scope, region, Envelope(0, 0), z = 1)))

    @Test
    fun regionEffectsCoverTheirRegionFollowItsUpdatesAndLeaveOnStop() {
        start(1, Scope.Region, DropRect(10f, 20f, 100f, 50f))
        idle()
        assertEquals(listOf(DropRect(10f, 20f, 100f, 50f)), compositor.coverRegions.value)
        assertEquals(listOf(1L), compositor.liveInstances.value.map { it.inst })

        compositor.onActions(listOf(EngineAction.UpdateEffectRegion(1, DropRect(40f, 60f, 100f, 50f), 0, 0)))
        assertEquals(listOf(DropRect(40f, 60f, 100f, 50f)), compositor.coverRegions.value)

        compositor.onActions(listOf(EngineAction.StopEffect(1, 0)))
        idle()
        assertTrue(compositor.coverRegions.value.isEmpty())
        assertTrue(compositor.liveInstances.value.isEmpty())
    }

    @Test
    fun regionEffectsGetWindowsOfTheirOwnWholeScreenOnesTheSharedSurface() {
        start(1, Scope.Region, DropRect(10f, 20f, 100f, 50f))
        idle()
        val plan = compositor.windowPlan(false)
        assertEquals(1, plan.windows.size)
        assertFalse(plan.mainVisible)

        start(2, Scope.WholeScreen, null)
        idle()
        assertTrue(compositor.windowPlan(false).mainVisible)
        assertTrue(compositor.wholeScreenActive.value)
    }
}
