package com.ixlaren.drop.ui.onboarding

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.data.CreatorSeals
import com.ixlaren.drop.data.Presets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GoalPicksTest {
    private val picks = mapOf("unlock-affirm" to listOf("I obey"), "flash-affirm" to listOf("drink water", "sit up"))

    @Test
    fun picksReplaceEarlierPresetRulesAndUnpickedOnesGo() {
        val first = CreatorSeals.defaultProfile().withGoalPicks(setOf("hypno-timer", "flash-affirm"), picks, "sleep")!!
        val again = first.withGoalPicks(setOf("ocr-redact", "flash-affirm"), picks, "  ")!!
        val rules = again.levels.first().rules
        // The stock rules stay in front; the picked presets follow in the presets' order.
        assertEquals(listOf("hypno-spiral", "sleep-flash", "ocr-redact", "flash-affirm"), rules.map { it.id })
        // A blank sleep word falls back to "sleep".
        assertEquals("sleep", (rules[2].trigger as Trigger.Text).phrases.single().pattern)
        assertEquals(listOf("drink water", "sit up"), Presets.phrasesIn(again, "flash-affirm"))
        assertEquals(CreatorSeals.defaultProfile().levels.drop(1), again.levels.drop(1))
    }

    @Test
    fun aProfileWithoutLevelsGetsOneAndNoProfileStaysNone() {
        val made = Profile().withGoalPicks(setOf("nsfw-pixelate"), picks, "sleep")!!
        val rule = made.levels.single().rules.single()
        assertEquals(Level("surface", "Surface", listOf(rule)), made.levels.single())
        assertEquals("pixelate", (rule.steps.single() as DoStep.ApplyEffect).effect)
        assertNull((null as Profile?).withGoalPicks(setOf("nsfw-pixelate"), picks, "sleep"))
    }
}
