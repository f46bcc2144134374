package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.ui.rules.editor.defaultStep
import com.ixlaren.drop.ui.rules.editor.spec
import com.ixlaren.drop.ui.rules.setups.AffirmValues
import com.ixlaren.drop.ui.rules.setups.AffirmWhen
import com.ixlaren.drop.ui.rules.setups.NsfwVocab
import com.ixlaren.drop.ui.rules.setups.NudityValues
import com.ixlaren.drop.ui.rules.setups.SetupContext
import com.ixlaren.drop.ui.rules.setups.SpiralMode
import com.ixlaren.drop.ui.rules.setups.SpiralValues
import com.ixlaren.drop.ui.rules.setups.WordsValues
import com.ixlaren.drop.ui.rules.setups.findSetup
import com.ixlaren.drop.ui.rules.setups.missing
import com.ixlaren.drop.ui.rules.setups.setupDraft
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The quick setups build the rules they describe, and read them back. */
class QuickSetupsTest {
    // A model with the exposed-breast and face classes; "sex" maps onto nothing here.
    private val ctx = SetupContext(
        NsfwVocab(listOf("FEMALE_BREAST_EXPOSED", "FACE_FEMALE")) { emptyList() },
        arrayListOf(),
    )

    @Test
    fun spiralOnNudityAndOnWordsBuildFullScreenSpirals() {
        val nudity = SpiralValues(mode = SpiralMode.Nudity, parts = setOf("FEMALE_BREAST_EXPOSED"))
        val rule = setupDraft(nudity, ctx, null, "r1")
        assertEquals("Spiral on nudity", rule.name)
        assertEquals(Trigger.Nsfw(listOf("FEMALE_BREAST_EXPOSED"), 0.4f), rule.trigger)
        val spiral = rule.steps.single() as DoStep.ApplyEffect
        assertEquals("hypno_spiral", spiral.effect)
        assertEquals(Scope.WholeScreen, spiral.scope)
        assertEquals(JsonPrimitive(0.25), spiral.style!!["opacity"])
        assertEquals(Lifetime.ConditionEnds(1000), rule.lifetime)
        assertEquals(nudity, findSetup(rule, ctx))

        val words = setupDraft(SpiralValues(mode = SpiralMode.Words, words = listOf("good"), parts = emptySet()), ctx, null, "r2")
        assertEquals("Spiral on words", words.name)
        assertEquals(listOf("good"), (words.trigger as Trigger.Text).phrases.map { it.pattern })
        assertEquals("Always-on spiral", setupDraft(SpiralValues(parts = emptySet()), ctx, null, "r3").name)
    }

    @Test
    fun affirmationsOnATimerSpreadTheTaskAndOnWordsCoolDown() {
        val timer = setupDraft(AffirmValues(setOf("FEMALE_BREAST_EXPOSED")).copy(from = 10, to = 30), ctx, null, "a")
        assertEquals(Trigger.Timer(1_200_000), timer.trigger)
        assertEquals(DoStep.Wait(0, 600_000), timer.steps[0])
        val unlock = timer.steps[1] as DoStep.ApplyEffect
        assertEquals("type_to_unlock", unlock.effect)
        assertEquals(Lifetime.TurnedOff, timer.lifetime)

        val onWords = AffirmValues(AffirmWhen.Words, null, null, 300, listOf("sleep"), emptySet(), "selftalk", null)
        val rule = setupDraft(onWords, ctx, null, "b")
        assertEquals(DoStep.Timeout(TimeoutScopeKind.ThisRule, 300_000), rule.steps.last())
        // Read back with the form defaults for what the rule does not hold (timer minutes, parts).
        assertEquals(onWords.copy(from = 10, to = 20, parts = setOf("FEMALE_BREAST_EXPOSED")), findSetup(rule, ctx))
    }

    @Test
    fun coverSetupsAndWhatTheyStillNeed() {
        val words = setupDraft(WordsValues(listOf("drop"), "redacted_bar", Scope.Region, null), ctx, null, "w")
        assertEquals(listOf(DoStep.ApplyEffect("redacted_bar", Scope.Region)), words.steps)
        assertEquals("Cover words", words.name)
        val nude = setupDraft(NudityValues(setOf("FEMALE_BREAST_EXPOSED"), "pixelate", Scope.Region, null), ctx, null, "n")
        assertEquals(Trigger.Nsfw(listOf("FEMALE_BREAST_EXPOSED"), 0.4f), nude.trigger)

        assertEquals("add a word", missing(WordsValues(emptyList(), "blur", Scope.Region, null)))
        assertEquals("pick a class", missing(NudityValues(emptySet(), "blur", Scope.Region, null)))
        assertEquals("check the minutes", missing(AffirmValues(emptySet()).copy(from = 30, to = 10)))
        assertNull(missing(AffirmValues(emptySet())))
    }

    @Test
    fun theDoMenuMakesAFreshStepOfEachKind() {
        for (tag in listOf("apply_effect", "flash_screen", "play_audio", "open_shock", "buttplug", "chaster_add_time", "send_notification", "set_var", "increase_level", "if", "wait")) {
            val step = defaultStep(tag, listOf("blur"), listOf("calm"))
            assertEquals(tag, step.spec().tag)
        }
        assertEquals(DoStep.ApplyEffect("blur", Scope.Region), defaultStep("apply_effect", listOf("blur"), emptyList()))
    }
}
