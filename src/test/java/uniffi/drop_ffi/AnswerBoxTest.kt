package uniffi.drop_ffi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Type-to-unlock through the AnswerBox binding, as the answer cover effects build it. */
class AnswerBoxTest {
    private fun box(retry: FfiRetry = FfiRetry.LINE, times: UInt = 2u, pick: FfiPhrasePick = FfiPhrasePick.TASK, phrases: List<String> = listOf("i will behave")) =
        AnswerBox(phrases = phrases, salt = 7uL, repeatCount = times, caseSensitive = false, retry = retry, pick = pick)

    @Test
    fun wrongEntryIsAMistakeAndTheRightPhraseTheSetNumberOfTimesIsDone() {
        val box = box()
        assertEquals(FfiAnswerOutcome.TYPING, box.setText("i will"))
        assertEquals(FfiAnswerOutcome.MISTAKE, box.enter())
        assertNotNull(box.mistakeMessage())
        // LINE retry clears the line after a mistake.
        assertEquals("", box.typed())
        assertEquals(FfiAnswerOutcome.ROUND, box.setText("I Will Behave"))
        assertNull(box.mistakeMessage())
        assertEquals(1u, box.done())
        assertEquals(FfiAnswerOutcome.MISTAKE, box.setText("i wont"))
        assertEquals(FfiAnswerOutcome.DONE, box.setText("i will behave"))
        assertEquals(2u, box.done())
        assertEquals(2u, box.times())
        box.close()
    }

    @Test
    fun pasteNeverCountsAndClearsTheLine() {
        val fresh = box(times = 1u)
        fresh.setText("i will")
        assertEquals(FfiAnswerOutcome.MISTAKE, fresh.paste())
        assertEquals("", fresh.typed())
        assertEquals(0u, fresh.done())
    }

    @Test
    fun retryModesAndPhrasePick() {
        val off = box(retry = FfiRetry.OFF)
        assertEquals(FfiAnswerOutcome.MISTAKE, off.setText("i x"))
        assertEquals("i x", off.typed())
        val all = box(retry = FfiRetry.ALL)
        all.setText("i will behave")
        assertEquals(FfiAnswerOutcome.MISTAKE, all.setText("no"))
        assertEquals(0u, all.done())
        val task = box(phrases = listOf("one", "two"), times = 1u)
        assertEquals(listOf("one", "two"), task.phrases())
        assertEquals(FfiAnswerOutcome.ROUND, task.setText("one"))
        assertEquals("two", task.phrase())
        assertEquals(FfiAnswerOutcome.DONE, task.setText("two"))
        // LINE asks the one phrase the salt picks: 7 % 2 = 1.
        assertEquals(listOf("two"), box(phrases = listOf("one", "two"), pick = FfiPhrasePick.LINE).phrases())
    }
}
