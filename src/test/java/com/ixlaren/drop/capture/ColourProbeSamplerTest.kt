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
    /** A white 100x100 frame with a red 40x40 patch at (10, 10). */
    private fun frame(): DetectionFrame {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        bitmap.setPixels(IntArray(40 * 40) { Color.rgb(250, 5, 0) }, 0, 40, 10, 10, 40, 40)
        return DetectionFrame(bitmap, 1f, 100, 100)
    }

    private fun probe(id: String, zone: DropRect, minCoverage: Float = 0.02f) =
        ColourProbe(id, HexColor("#ff0000"), 0.1f, minCoverage, zone)

    private fun events(probes: List<ColourProbe>, paused: Boolean = false) = runBlocking {
        ColourProbeSampler({ probes }, { paused }).events(flowOf(frame())).toList()
    }

    @Test
    fun patchOfTheRulesColourGivesColourSeen() {
        val onPatch = DropRect(10f, 10f, 40f, 40f)
        val events = events(listOf(probe("red", onPatch), probe("elsewhere", DropRect(60f, 60f, 30f, 30f))))
        assertEquals(listOf(EngineEvent.ColourSeen("red", onPatch)), events)
    }

    @Test
    fun coverageBelowTheBarPausedOrEmptyZonesGiveNothing() {
        // About a quarter of this zone is red: under a 0.5 bar.
        assertEquals(emptyList<EngineEvent>(), events(listOf(probe("part", DropRect(30f, 30f, 40f, 40f), 0.5f))))
        assertEquals(1, events(listOf(probe("part", DropRect(30f, 30f, 40f, 40f), 0.1f))).size)
        assertEquals(emptyList<EngineEvent>(), events(listOf(probe("red", DropRect(10f, 10f, 40f, 40f))), paused = true))
        assertEquals(emptyList<EngineEvent>(), events(listOf(probe("red", DropRect(10f, 10f, 0f, 40f)))))
    }
}
