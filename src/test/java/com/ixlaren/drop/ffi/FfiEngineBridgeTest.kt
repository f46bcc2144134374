package com.ixlaren.drop.ffi

import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.engine.TextWord
import com.ixlaren.drop.core.engine.TrackedLine
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.Scope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uniffi.drop_ffi.DropEngine

/** The engine as the app drives it: events in through FfiEngineBridge, model actions out. */
class FfiEngineBridgeTest {
    private fun bridge(levels: String, extra: String = "") = FfiEngineBridge(DropEngine("""{"levels":[$levels]$extra}"""))

    private fun level(id: String, rules: String, extra: String = "") = """{"id":"$id","name":"$id","rules":[$rules]$extra}"""

    /** A line whose every non-space character has a 10-wide glyph box. */
    private fun line(track: Long, text: String): TrackedLine {
        var i = 0
        val glyphs = text.filter { !it.isWhitespace() }.map { DropRect(10f * i++, 100f, 10f, 20f) }
        val words = Regex("\\S+").findAll(text).map { w ->
            val first = text.substring(0, w.range.first).count { !it.isWhitespace() }
            TextWord(w.value, DropRect(10f * first, 100f, 10f * w.value.length, 20f))
        }.toList()
        return TrackedLine(track, EngineEvent.TextSeen(text, DropRect(0f, 100f, 10f * i, 20f), words, glyphs))
    }

    @Test
    fun goodGirlStartsTheEffectOnItsTextAndStopsAfterTheLingerOnceGone() {
        val b = bridge(level("l0", """{"id":"gg","when":{"kind":"text","phrases":[{"pattern":"good girl","mode":"contains"}]},
            "do":[{"do":"apply_effect","effect":"blush","scope":"region"}],"lifetime":{"until":"condition_ends","linger_ms":300}}"""))

        val started = b.onEvents(listOf(EngineEvent.TextRead(listOf(line(1, "you are a good girl")))), 1_000)
        val start = started.single() as EngineAction.StartEffect
        assertEquals("blush", start.effect)
        assertEquals(Scope.Region, start.scope)
        // "good girl" is glyphs 7 to 14 of the line.
        assertEquals(DropRect(70f, 100f, 80f, 20f), start.region)
        assertEquals("you are a good girl", start.matchedText?.text)

        assertEquals(emptyList<EngineAction>(), b.onEvents(listOf(EngineEvent.TextRead(listOf(line(2, "hello there")))), 1_100))
        // Read again: once per appearance, no second start.
        assertEquals(emptyList<EngineAction>(), b.onEvents(listOf(EngineEvent.TextRead(listOf(line(1, "you are a good girl")))), 1_200))

        assertTrue(b.onEvents(listOf(EngineEvent.TextGone(listOf(1L))), 2_000).none { it is EngineAction.StopEffect })
        assertEquals(emptyList<EngineAction>(), b.withTextSources(b.engine.tick(2_299uL), false))
        val stopped = b.withTextSources(b.engine.tick(2_300uL), false)
        assertEquals(EngineAction.StopEffect(start.instance, 250), stopped.single())
        assertTrue(b.engine.activeInstances().isEmpty())
    }

    @Test
    fun movedTextCarriesItsEffectAndUntrackedTextMatchesToo() {
        val b = bridge(level("l0", """{"id":"gg","when":{"kind":"text","phrases":[{"pattern":"good girl","mode":"fuzzy","threshold":0.8}]},
            "do":[{"do":"apply_effect","effect":"blush","scope":"region"}]}"""))
        val start = b.onEvents(listOf(EngineEvent.TextRead(listOf(line(4, "good girk")))), 0).single() as EngineAction.StartEffect
        val moved = b.onEvents(listOf(EngineEvent.TextMoved(listOf(com.ixlaren.drop.core.engine.TrackMove(4, 5f, -2f)), 40, 20)), 40)
        assertEquals(EngineAction.UpdateEffectRegion(start.instance, DropRect(5f, 98f, 80f, 20f), 40, 20), moved.single())

        val seen = line(0, "such a good girl").line
        assertTrue(b.onEvents(listOf(seen), 100).single() is EngineAction.StartEffect)
        assertEquals(emptyList<EngineAction>(), b.onEvents(listOf(EngineEvent.TextRead(listOf(line(5, "good grief")))), 100))
    }

    @Test
    fun timerFiresAtItsIntervalAndItsForDurationEndsIt() {
        val b = bridge(level("l0", """{"id":"t","when":{"kind":"timer","every_ms":1000},
            "do":[{"do":"apply_effect","effect":"spiral","scope":"whole_screen"}],"lifetime":{"until":"for","duration_ms":400}}"""))
        assertEquals(emptyList<Any>(), b.engine.fireOnStartRules(0uL))
        assertEquals(emptyList<Any>(), b.engine.tick(999uL))
        val start = b.withTextSources(b.engine.tick(1_000uL), false).single() as EngineAction.StartEffect
        assertEquals(Scope.WholeScreen, start.scope)
        assertEquals(1_400L, start.endsAtMs)
        assertEquals(listOf(EngineAction.StopEffect(start.instance, 250)), b.withTextSources(b.engine.tick(1_400uL), false))
        assertTrue(b.withTextSources(b.engine.tick(2_000uL), false).single() is EngineAction.StartEffect)
    }

    @Test
    fun sequenceSetsAVarTestsItAndRaisesTheLevel() {
        val b = bridge(
            level("calm", """{"id":"m","when":{"kind":"manual"},"do":[
                {"do":"set_var","name":"count","add":1},
                {"do":"if","of":[{"test":"var","name":"count","op":"ge","value":2}]},
                {"do":"increase_level","by":1},
                {"do":"else"},
                {"do":"flash_screen","bg":"#000000","word":"again {count}","duration_ms":300},
                {"do":"end"}]}""") + "," + level("deep", ""),
            ""","variables":{"count":{"value":0}}""",
        )
        val first = b.onEvents(listOf(EngineEvent.Manual("m")), 0)
        assertEquals(EngineAction.VarChanged("count", "1"), first[0])
        assertEquals("again 1", (first[1] as EngineAction.Flash).word)
        val second = b.onEvents(listOf(EngineEvent.Manual("m")), 10)
        assertEquals(listOf(EngineAction.VarChanged("count", "2"), EngineAction.LevelChanged(1, "deep")), second)
        assertEquals(1u, b.engine.currentLevel())
        assertEquals("count is 2", b.engine.renderText("count is {count}"))
        assertEquals(mapOf("count" to "2"), b.engine.varsText())
    }

    @Test
    fun afterPreviousWaitsForTheEffectAndStopRuleEndsIt() {
        val b = bridge(level("l0", """{"id":"s","when":{"kind":"manual"},"lifetime":{"until":"turned_off"},"do":[
            {"do":"apply_effect","effect":"a","scope":"whole_screen"},
            {"do":"wait","duration_ms":100},
            {"do":"buttplug","output":"vibrate","value":{"mode":"set","percent":50}}]}"""))
        val a = b.onEvents(listOf(EngineEvent.Manual("s")), 0).single() as EngineAction.StartEffect
        assertEquals(emptyList<Any>(), b.engine.tick(99uL))
        val toy = b.withTextSources(b.engine.tick(100uL), false).single() as EngineAction.Buttplug
        assertEquals(2, b.engine.activeInstances().size)
        val stopped = b.withTextSources(b.engine.stopRule("s"), false)
        assertEquals(EngineAction.StopEffect(a.instance, 250), stopped[0])
        assertTrue(stopped[1] is EngineAction.ButtplugEnd && (stopped[1] as EngineAction.ButtplugEnd).instance == toy.instance)
        assertTrue(b.engine.activeInstances().isEmpty())
    }

    @Test
    fun badProfileIsInvalidJson() {
        try {
            DropEngine("""{"levels":[{"id":1}]}""")
            throw AssertionError("a bad profile was taken")
        } catch (e: uniffi.drop_ffi.DropFfiException.InvalidJson) {
        }
    }

    @Test
    fun nsfwClassStartsItsEffectAndClearsAfterTheSetMisses() {
        val b = bridge(level("l0", """{"id":"n","when":{"kind":"nsfw","classes":["exposed_breast"],"min_confidence":0.6},
            "do":[{"do":"apply_effect","effect":"censor","scope":"region"}],"lifetime":{"until":"condition_ends","linger_ms":0}}"""))
        b.engine.setNsfwClearAfterMisses(1u)
        val rect = DropRect(1f, 2f, 30f, 40f)
        assertEquals(emptyList<EngineAction>(), b.onEvents(listOf(EngineEvent.NsfwSeen("exposed_breast", 0.5f, rect)), 0))
        val start = b.onEvents(listOf(EngineEvent.NsfwSeen("exposed_breast", 0.9f, rect), EngineEvent.NsfwPassEnd), 0).single() as EngineAction.StartEffect
        assertEquals(rect, start.region)
        // One miss is allowed, the second clears the class.
        assertEquals(emptyList<EngineAction>(), b.onEvents(listOf(EngineEvent.NsfwPassEnd), 100) + b.withTextSources(b.engine.tick(100uL), false))
        b.onEvents(listOf(EngineEvent.NsfwPassEnd), 200)
        assertEquals(listOf(EngineAction.StopEffect(start.instance, 250)), b.withTextSources(b.engine.tick(200uL), false))
    }

    @Test
    fun nsfwRulesWaitingOnOneClassEachFireAndOwnedTextStopsWithItsOwner() {
        val wait = """"when":{"kind":"nsfw","classes":["exposed_breast"]},"wait_ms":100"""
        val b = bridge(level("l0", """{"id":"a",$wait,"do":[{"do":"apply_effect","effect":"censor","scope":"region"}]},
            {"id":"b",$wait,"do":[{"do":"apply_effect","effect":"blur","scope":"region"}]},
            {"id":"t","when":{"kind":"text","phrases":[{"pattern":"good girl","mode":"contains"}]},
            "do":[{"do":"apply_effect","effect":"blush","scope":"region"}]}"""))
        b.onEvents(listOf(EngineEvent.NsfwSeen("exposed_breast", 0.9f, DropRect(1f, 2f, 30f, 40f))), 0)
        val started = b.withTextSources(b.engine.tick(100uL), false).map { (it as EngineAction.StartEffect).effect }
        assertEquals(listOf("censor", "blur"), started)

        val seen = line(0, "good girl").line
        val owned = b.withTextSources(b.engine.onOwnedEvent(seen.toFfi(), "viewer", 200uL), false).single() as EngineAction.StartEffect
        assertEquals(listOf(EngineAction.StopEffect(owned.instance, 250)), b.withTextSources(b.engine.stopOwned("viewer"), false))
    }

    @Test
    fun escalationRaisesTheLevelAndLevelChangeLifetimesEnd() {
        val b = bridge(
            level("a", """{"id":"m","when":{"kind":"manual"},"lifetime":{"until":"level_change"},"do":[{"do":"apply_effect","effect":"x","scope":"whole_screen"}]}""",
                ""","escalation":{"triggers":2,"within_ms":1000}""") + "," +
                level("b", """{"id":"e","when":{"kind":"level_entered","on":"upgrade"},"do":[{"do":"chaster_add_time","seconds":60}]}"""),
        )
        val first = b.onEvents(listOf(EngineEvent.Manual("m")), 0).single() as EngineAction.StartEffect
        val second = b.onEvents(listOf(EngineEvent.Manual("m")), 500)
        assertEquals(EngineAction.StopEffect(first.instance, 250), second[0])
        assertEquals(EngineAction.LevelChanged(1, "b"), second[1])
        assertEquals(EngineAction.ChasterAddTime(60), second[2])
    }
}
