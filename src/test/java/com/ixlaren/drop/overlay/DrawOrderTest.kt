package com.ixlaren.drop.overlay

import androidx.compose.ui.geometry.Rect
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.Scope
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawOrderTest {
    private fun instance(id: Long, spec: EffectSpec, z: Long, order: Long) =
        EffectInstance(id, Scope.Region, Envelope(), Rect(0f, 0f, 10f, 10f), z, null, order, "fx", null)
            .also { it.spec = spec }

    @Test
    fun takeoversDrawOverFlashCardsOverFiltersOverCoversThenZThenStartOrder() {
        val shutdown = instance(1, EffectSpec.ScreenShutdown(), z = 0, order = 0)
        val flash = instance(2, EffectSpec.FlashCard(), z = 0, order = 1)
        val blur = instance(3, EffectSpec.Blur(), z = 0, order = 2)
        val highBar = instance(4, EffectSpec.BlackBar(), z = 9, order = 3)
        val lateBar = instance(5, EffectSpec.BlackBar(), z = 1, order = 5)
        val earlyBar = instance(6, EffectSpec.BlackBar(), z = 1, order = 4)
        val sorted = listOf(shutdown, flash, blur, highBar, lateBar, earlyBar).sortedWith(DRAW_ORDER)
        assertEquals(listOf(6L, 5L, 4L, 3L, 2L, 1L), sorted.map { it.id })
        assertEquals(listOf(0, 0, 0, 1, 2, 3), sorted.map { drawTier(it.spec) })
    }

    @Test
    fun everythingSitsUnderALiveFlash() {
        val order = listOf(instance(1, EffectSpec.BlackBar(), 0, 0), instance(2, EffectSpec.Blur(), 0, 1))
        assertEquals(0, hiddenCount(order, null))
        assertEquals(2, hiddenCount(order, EngineAction.Flash(HexColor("#000000"), "SLEEP", 400, false)))
    }

    @Test
    fun anEnteringInstanceFadesInThenShows() = runTest {
        val inst = instance(1, EffectSpec.BlackBar(), 0, 0)
        inst.runEnter(Envelope(attackMs = 0))
        assertEquals(1f, inst.alpha.value, 0f)
        assertEquals(EffectInstance.Phase.Visible, inst.phase)
    }
}
