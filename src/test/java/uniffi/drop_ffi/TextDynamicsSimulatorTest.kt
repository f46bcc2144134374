package uniffi.drop_ffi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TextDynamicsSimulatorTest {
    private val glyphs = listOf(FfiRect(0f, 0f, 10f, 20f), FfiRect(10f, 0f, 10f, 20f))

    private fun sim(seed: ULong) = TextDynamicsSimulator(FfiDynamicsPreset.PHYSICS, 200f, 0.3f, glyphs, seed, 20f, 20f)

    @Test
    fun glyphsFallOntoTheFloorTheSameWayPerSeedAndSettle() {
        val a = sim(1u).advance(300u)!!
        // Every glyph falls at once, not only the first that is still moving.
        assertNotEquals(0f, a.poses[1].y)
        assertEquals(a, sim(1u).advance(300u))
        assertNotEquals(a, sim(2u).advance(300u))
        val s = sim(1u)
        val settled = s.advance(10_000u)!!
        assertTrue(settled.settled)
        // Resting on the floor: the glyph's bottom edge is at floorY.
        assertEquals(180f, settled.poses[0].y)
        assertNull(s.advance(10_100u))
    }

    @Test
    fun withoutTheFloorGlyphsFallOutOfTheText() {
        val s = sim(1u)
        s.setFloor(false)
        val frame = s.advance(10_000u)!!
        assertTrue(frame.settled)
        assertTrue(frame.poses.all { it.y > 20f })
    }
}
