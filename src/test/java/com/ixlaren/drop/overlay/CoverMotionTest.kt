package com.ixlaren.drop.overlay

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoverMotionTest {
    @Test
    fun travelIsVelocityOverAtMostAHundredMs() {
        val m = CoverMotion().apply { atMs = 1_000; velocity = Offset(2f, -1f) }
        assertEquals(Offset(100f, -50f), m.travel(1_050))
        assertEquals(Offset(200f, -100f), m.travel(1_250))
        assertEquals(Offset(-200f, 100f), m.travel(500))
        assertEquals(Offset.Zero, m.travel(null))
        assertEquals(Offset.Zero, CoverMotion().travel(1_050))
    }

    @Test
    fun fadeHoldsFiftyMsThenFallsToZero() {
        val m = CoverMotion().apply { arrivedMs = 1_000; velocity = Offset(1f, 0f) }
        assertEquals(1f, m.fade(1_040), 0f)
        assertEquals(0.4f, m.fade(1_080), 1e-6f)
        assertEquals(0f, m.fade(1_200), 0f)
        assertEquals(0f, CoverMotion().apply { arrivedMs = 1_000 }.fade(1_000), 0f)
    }

    @Test
    fun agreedKeepsTheSmallerStepOnlyWhenSignsAgree() {
        assertEquals(2f, CoverMotion.agreed(3f, 2f), 0f)
        assertEquals(-1f, CoverMotion.agreed(-1f, -4f), 0f)
        assertEquals(0f, CoverMotion.agreed(1f, -1f), 0f)
        assertEquals(0f, CoverMotion.agreed(Float.NaN, 1f), 0f)
        assertEquals(0f, CoverMotion.agreed(0f, 1f), 0f)
    }

    @Test
    fun windowBoxesCoverRegionsAndGrowAlongTheMotion() {
        val box = coverBox(Rect(10.4f, 20.6f, 10.6f, 120f), focusable = true)
        assertEquals(WindowBox(10, 21, 1, 99, false, true), box)
        val outer = WindowBox(0, 0, 300, 300, false, false)
        assertTrue(outer.holds(WindowBox(10, 10, 100, 100, false, false)))
        assertFalse(outer.holds(WindowBox(250, 10, 100, 100, false, false)))
        // 0.5 px/ms adds 150 px ahead of the motion; a slow step still adds the 96 px minimum.
        assertEquals(WindowBox(10, -86, 250, 196, false, false),
            roomyBox(WindowBox(10, 10, 100, 100, false, false), Offset(0.5f, -0.01f)))
        assertEquals(WindowBox(10, 10, 100, 100, false, false),
            roomyBox(WindowBox(10, 10, 100, 100, false, false), Offset.Zero))
    }
}
