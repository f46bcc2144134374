package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.MatchModeKind
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plain-language read-back of rules, and the profile edits of the rules tab. */
@RunWith(RobolectricTestRunner::class)
class RuleReadbackTest {
    private val settings = SettingsRepository.Settings()

    private fun RuleReadback.text() = tokens.joinToString(" ") {
        when (it) {
            is ReadToken.Pill -> "[${it.chip.label}]"
            is ReadToken.Word -> it.text
            else -> error("$it")
        }
    }

    private fun textRule(vararg steps: DoStep) = Rule(
        id = "r1",
        trigger = Trigger.Text(listOf(Phrase("drop", MatchModeKind.Contains, null))),
        steps = steps.toList(),
        lifetime = Lifetime.For(5_000),
    )

    @Test
    fun aTextRuleReadsItsPhrasesThenItsEffect() {
        val r = textRule(DoStep.ApplyEffect(effect = "blur", scope = Scope.Region)).readback(emptySet(), settings)
        assertEquals("[text] “drop” → [Blur] the match for 5s", r.text())
        assertNull(r.warn)
        // Without steps, and with the text detector off.
        val off = textRule().readback(emptySet(), settings.copy(textEnabled = false))
        assertEquals("[text] “drop” → does nothing yet", off.text())
        assertEquals("text off", off.warn)
    }

    @Test
    fun aTrailingRuleTimeoutReadsAsACooldownAndChanceIsShown() {
        val rule = textRule(
            DoStep.ApplyEffect(effect = "blur", scope = Scope.Region),
            DoStep.Timeout(TimeoutScopeKind.ThisRule, 30_000),
        ).copy(chance = 0.25f, zone = "top")
        assertEquals(30_000L, rule.cooldownMs())
        assertEquals("[text] “drop” in top (missing) → [Blur] the match for 5s · cooldown 30s · 25% chance", rule.readback(emptySet(), settings).text())
    }

    @Test
    fun manualFiringIsGatedByPowerEnabledAndTargets() {
        val rule = Rule(id = "m", trigger = Trigger.Manual, steps = emptyList())
        assertEquals(FireGate.Allowed, canFire(true, rule))
        assertEquals(FireGate.Denied("effects are off, turn the power on"), canFire(false, rule))
        assertEquals(false, canFire(true, rule.copy(enabled = false)).allowed)
    }

    @Test
    fun rulesMoveBetweenLevelsAndSequencesRenameWithTheirUsers() {
        val rule = textRule(DoStep.ApplyEffectSet("calm"))
        val p = Profile(
            levels = listOf(Level("a", "A", listOf(rule)), Level("b", "B")),
            effectSets = mapOf("calm" to listOf(DoStep.Wait(1_000))),
        )
        val moved = withRuleMoved(p, "a", "b", "r1")!!
        assertEquals(listOf(emptyList(), listOf("r1")), moved.levels.map { l -> l.rules.map { it.id } })
        assertNull(withRuleMoved(p, "a", "nope", "r1"))
        // A move within its own level keeps the rule, at the end.
        val two = p.copy(levels = listOf(Level("a", "A", listOf(rule, rule.copy(id = "r2")))))
        assertEquals(listOf("r2", "r1"), withRuleMoved(two, "a", "a", "r1")!!.levels[0].rules.map { it.id })

        assertEquals("1 rule still runs this sequence, unhook first", deleteSequenceRefusal(p, "calm"))
        val renamed = withEffectSetRenamed(p, "calm", "quiet")!!
        assertEquals(setOf("quiet"), renamed.effectSets.keys)
        assertEquals(DoStep.ApplyEffectSet("quiet"), renamed.levels[0].rules[0].steps[0])
        assertNull(withEffectSetRenamed(p, "calm", " "))
        assertEquals("a_1_1", uniqueSequenceName("a", setOf("a", "a_1")))
    }
}
