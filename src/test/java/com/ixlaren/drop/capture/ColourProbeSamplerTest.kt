package com.ixlaren.drop.capture

import android.graphics.Bitmap
import android.graphics.Color
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.ColourProbe
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.HexColor
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColourProbeSamplerTest {
    /** A white 100x100 frame of a 200x200 screen (half scale) with a red 40x40 patch at (10, 10). */
    private fun frame(): DetectionFrame {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        bitmap.setPixels(IntArray(40 * 40) { Color.rgb(250, 5, 0) }, 0, 40, 10, 10, 40, 40)
        return DetectionFrame(bitmap, 2f, 200, 200)
    }

    private fun probe(id: String, zone: DropRect, minCoverage: Float = 0.02f) =
        ColourProbe(id, HexColor("#ff0000"), 0.1f, minCoverage, zone)

    private fun events(probes: List<ColourProbe>, paused: Boolean = false) = runBlocking {
        ColourProbeSampler({ probes }, { paused }).events(flowOf(frame())).toList()
    }

    @Test
    fun patchOfTheRulesColourGivesColourSeen() {
        // Zones are screen fractions; the region seen is in screen pixels.
        val onPatch = DropRect(0.1f, 0.1f, 0.4f, 0.4f)
        val events = events(listOf(probe("red", onPatch), probe("elsewhere", DropRect(0.6f, 0.6f, 0.3f, 0.3f))))
        assertEquals(listOf(EngineEvent.ColourSeen("red", DropRect(20f, 20f, 80f, 80f))), events)
    }

    @Test
    fun coverageBelowTheBarPausedOrEmptyZonesGiveNothing() {
        // About a quarter of this zone is red: under a 0.5 bar.
        assertEquals(emptyList<EngineEvent>(), events(listOf(probe("part", DropRect(0.3f, 0.3f, 0.4f, 0.4f), 0.5f))))
        assertEquals(1, events(listOf(probe("part", DropRect(0.3f, 0.3f, 0.4f, 0.4f), 0.1f))).size)
        assertEquals(emptyList<EngineEvent>(), events(listOf(probe("red", DropRect(0.1f, 0.1f, 0.4f, 0.4f))), paused = true))
        assertEquals(emptyList<EngineEvent>(), events(listOf(probe("red", DropRect(0.1f, 0.1f, 0f, 0.4f)))))
    }
}
