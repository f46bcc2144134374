package com.ixlaren.drop.capture.ocr

import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.engine.TextWord
import com.ixlaren.drop.core.model.DropRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OcrTrackingTest {
    private fun line(text: String, x: Float, y: Float) =
        OcrLine(text, DropRect(x, y, 100f, 20f), listOf(OcrWord(text, DropRect(x, y, 100f, 20f), emptyList())))

    /** A full pass planned over the lines followed so far, as the recognize loop plans it. */
    private fun read(tracking: OcrTracking, atMs: Long, vararg lines: OcrLine): List<EngineEvent> {
        val cache = tracking.scheduler.cache
        val was = cache.indices.associate { tracking.tracks[it].id to cache[it].region!! }
        return tracking.onRead(null, atMs, OcrTracking.Step.Read(OcrPlan.Full, was), lines.toList(), 2f)
    }

    @Test
    fun rowsReadHalfwayAtAFractionalScrollAreStillToRead() {
        val reads = PageReads().apply { readRows = listOf(0..99) }
        assertEquals(listOf(0..0, 100..199), reads.unread(0.5f, 0, 200))
    }

    @Test
    fun readLineIsSeenInScreenCoordinatesThenGoneWhenNoLongerRead() {
        val tracking = OcrTracking(0L)
        val first = read(tracking, 1_000L, line("hello", 10f, 40f))
        val seen = (first.single() as EngineEvent.TextRead).lines.single()
        // toScreen 2 doubles the paddle coordinates.
        assertEquals(EngineEvent.TextSeen("hello", DropRect(20f, 80f, 200f, 40f),
            listOf(TextWord("hello", DropRect(20f, 80f, 200f, 40f))), emptyList()), seen.line)

        // The same text at the same place keeps its track.
        val again = read(tracking, 1_100L, line("hello", 10f, 40f))
        assertEquals(seen.track, (again.single() as EngineEvent.TextRead).lines.single().track)

        // A full pass that no longer finds the line ends its track.
        val gone = read(tracking, 1_200L)
        assertEquals(listOf(EngineEvent.TextGone(listOf(seen.track)), EngineEvent.TextRead(emptyList())), gone)
    }

    @Test
    fun changedTextAtTheSamePlaceIsANewReadOnTheSameTrackAndBlankLinesAreDropped() {
        val tracking = OcrTracking(0L)
        val first = (read(tracking, 0L, line("cat", 0f, 0f)).single() as EngineEvent.TextRead).lines.single()
        val events = read(tracking, 100L, line("dog", 0f, 0f), line("  ", 0f, 200f))
        val next = (events.single() as EngineEvent.TextRead).lines.single()
        assertEquals(first.track, next.track)
        assertEquals("dog", next.line.text)
        // The changed track is queued for another read.
        assertTrue(tracking.scheduler.pendingDirty)
    }

    @Test
    fun sameLineScoreNeedsOverlapAndAddsOneForTheSameText() {
        assertEquals(0f, OcrTracking.sameLineScore(line("a", 0f, 0f), line("a", 0f, 100f)), 0f)
        assertEquals(2f, OcrTracking.sameLineScore(line("Hi!", 0f, 0f), line("hi", 0f, 0f)), 0f)
        assertEquals(1f, OcrTracking.sameLineScore(line("hi", 0f, 0f), line("ho", 0f, 0f)), 0f)
    }
}
