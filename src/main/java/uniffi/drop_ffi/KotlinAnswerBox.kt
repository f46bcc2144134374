package uniffi.drop_ffi

/**
 * Type-the-phrase: the asked phrases (all of them in turn for TASK, one picked by [salt] for LINE)
 * must each be typed [repeatCount] times. A line completes as soon as the typed text equals the
 * phrase; text that stops being a start of the phrase is a mistake, handled by [retry]. Pasting
 * never counts.
 */
internal class KotlinAnswerBox(
    phrases: List<String>,
    salt: ULong,
    private val repeatCount: UInt,
    private val caseSensitive: Boolean,
    private val retry: FfiRetry,
    pick: FfiPhrasePick,
) : AnswerBoxInterface {
    private val asked: List<String> = when {
        phrases.isEmpty() -> listOf("")
        pick == FfiPhrasePick.LINE -> listOf(phrases[(salt % phrases.size.toULong()).toInt()])
        else -> phrases
    }
    private var typed = ""
    private var done = 0u
    private var mistake: String? = null

    @Synchronized override fun done() = done
    @Synchronized override fun times() = repeatCount * asked.size.toUInt()
    @Synchronized override fun phrase() = asked[(done % asked.size.toUInt()).toInt()]
    override fun phrases() = asked
    @Synchronized override fun typed() = typed
    @Synchronized override fun mistakeMessage() = mistake

    @Synchronized override fun setText(text: String): FfiAnswerOutcome {
        if (done >= times()) return FfiAnswerOutcome.DONE
        typed = text
        return when {
            same(text, phrase()) -> lineDone()
            phrase().let { text.length <= it.length && same(text, it.substring(0, text.length)) } -> {
                mistake = null
                FfiAnswerOutcome.TYPING
            }
            else -> mistake("Not quite. Type it exactly as shown.")
        }
    }

    /** Entering the text submits it: anything but the whole phrase is a mistake. */
    @Synchronized override fun enter(): FfiAnswerOutcome = when {
        done >= times() -> FfiAnswerOutcome.DONE
        same(typed, phrase()) -> lineDone()
        else -> mistake("Not quite. Type it exactly as shown.")
    }

    @Synchronized override fun paste(): FfiAnswerOutcome {
        if (done >= times()) return FfiAnswerOutcome.DONE
        typed = ""
        mistake = "Pasting doesn't count. Type it."
        return FfiAnswerOutcome.MISTAKE
    }

    private fun same(a: String, b: String) = a.equals(b, ignoreCase = !caseSensitive)

    private fun lineDone(): FfiAnswerOutcome {
        done++
        typed = ""
        mistake = null
        return if (done >= times()) FfiAnswerOutcome.DONE else FfiAnswerOutcome.ROUND
    }

    /** OFF leaves the text to be mended, LINE clears the line, ALL also undoes the lines done. */
    private fun mistake(message: String): FfiAnswerOutcome {
        mistake = message
        when (retry) {
            FfiRetry.OFF -> Unit
            FfiRetry.LINE -> typed = ""
            FfiRetry.ALL -> { typed = ""; done = 0u }
        }
        return FfiAnswerOutcome.MISTAKE
    }
}
