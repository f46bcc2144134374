package com.ixlaren.drop.market

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.Trigger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What a share carries: the pick list, the include filter, the summary line, tags and file names. */
class SharePicksTest {
    private val flash = listOf<DoStep>(DoStep.ApplyEffect("flash", Scope.WholeScreen))
    private val bundle = ProfileBundle(
        format = 1,
        meta = ProfileMeta(id = "p", title = "P"),
        profile = Profile(
            levels = listOf(Level("l1", "Warm", listOf(Rule("a", name = "A", trigger = Trigger.Manual, steps = flash), Rule("b", trigger = Trigger.Manual, steps = flash)))),
            manualEffects = listOf(
                Rule("set:pulse", trigger = Trigger.Manual, steps = listOf(DoStep.ApplyEffectSet(set = "pulse"))),
                Rule("m", trigger = Trigger.Manual, steps = flash),
            ),
            effectSets = mapOf("pulse" to flash, "calm" to flash),
        ),
    )

    @Test
    fun pickFilterAndSummary() {
        val pick = sharePickOf(bundle)
        assertEquals(listOf("a", "b"), pick.ruleIds)
        assertEquals(listOf("A", "b"), (pick.levels.single().rules as List<*>).map { (it as SharePickItem).label })
        assertEquals(setOf("pulse", "calm"), pick.sets.map { it.id }.toSet())
        assertEquals("2 rules, 2 manual rules, 2 sets", shareIncludeSummary(bundle))

        val kept = retainShared(bundle, ShareFilter(setOf("b"), null, setOf("calm")))
        assertEquals(listOf("b"), kept.profile.levels.single().rules.map { it.id })
        assertEquals(2, kept.profile.manualEffects.size)
        assertEquals("1 rule, 2 manual rules, 1 set", shareIncludeSummary(kept))

        // A sequence share keeps the picked sets that exist and only their mirror rules.
        val seq = sequenceShareBundle(bundle, setOf("pulse", "gone"))
        assertEquals(setOf("pulse"), seq.profile.effectSets.keys)
        assertEquals(listOf("set:pulse"), seq.profile.manualEffects.map { it.id })
        assertTrue(seq.profile.levels.single().rules.isEmpty())
    }

    @Test
    fun tagsAndFileNames() {
        assertEquals("slow-burn", normalizeTag("  Slow  Burn! "))
        assertNull(normalizeTag(" -- "))
        assertEquals(24, normalizeTag("x".repeat(40))!!.length)
        assertTrue(isBareFileName("chime.ogg"))
        assertFalse(isBareFileName("../chime.ogg"))
        assertFalse(isBareFileName(".."))
    }
}
