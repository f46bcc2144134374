package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test as JUnitTest

class ProfileJsonTest {
    private val profile = Profile(
        levels = listOf(
            Level(
                id = "calm",
                name = "Calm",
                rules = listOf(
                    Rule(
                        id = "r-text",
                        trigger = Trigger.Text(listOf(Phrase.fuzzy("sleep"), Phrase("obey", MatchModeKind.Contains, null))),
                        steps = listOf(
                            DoStep.ApplyEffect("hypno_spiral", Scope.WholeScreen, length = Lifetime.For(5_000)),
                            DoStep.SetVar("count", add = 1),
                            DoStep.If(Gate.Any, listOf(Test.Var("count", VarOp.Ge, value = 3))),
                            DoStep.Wait(2_000, start = StartMode.AfterPrevious),
                            DoStep.Else(),
                            DoStep.ApplyEffect("black_bar", Scope.Region),
                            DoStep.End(),
                        ),
                    ),
                    Rule(
                        id = "r-nsfw",
                        trigger = Trigger.Nsfw(listOf("exposed"), minConfidence = 0.7f),
                        zoneMode = ZoneMode.Inside,
                        steps = listOf(DoStep.ApplyEffect("pixelate", Scope.Region)),
                    ),
                ),
            ),
            Level(
                id = "deep",
                name = "Deep",
                rules = listOf(
                    Rule(
                        id = "r-timer",
                        trigger = Trigger.Timer(everyMs = 60_000),
                        steps = listOf(DoStep.SetVar("count", value = 0), DoStep.Wait(500, maxMs = 1_000)),
                        onlyIf = RuleGate(Gate.All, listOf(Test.Seen(Trigger.Nsfw(listOf("exposed")), 2, 30_000))),
                    ),
                ),
            ),
        ),
        variables = mapOf("count" to VarDecl(VarFormat.Number, value = 0), "mood" to VarDecl(VarFormat.Text, text = "calm")),
    )

    @JUnitTest
    fun profileWrittenByDropJsonReadsBackEqualThroughABundle() {
        val text = ProfileBundle(ProfileMeta.create("a1", "Two levels", "2026-01-01"), profile).toText()
        val parsed = parseBundle(text)
        assertTrue(parsed.toString(), parsed is BundleParse.Ok)
        val bundle = (parsed as BundleParse.Ok).bundle
        assertEquals(profile, bundle.profile)
        // Variables need format 4, so the written bundle says so.
        assertEquals(4, bundle.format)
        assertEquals(profile, DropJson.decodeFromString(Profile.serializer(), DropJson.encodeToString(Profile.serializer(), profile)))
    }

    @JUnitTest
    fun jsonUsesTheDeclaredSerialNames() {
        val json = DropJson.encodeToJsonElement(Profile.serializer(), profile).jsonObject
        val levels = json.getValue("levels").jsonArray
        val textRule = levels[0].jsonObject.getValue("rules").jsonArray[0].jsonObject
        assertEquals("text", textRule.obj("when").str("kind"))
        val steps = textRule.getValue("do").jsonArray.map { it.jsonObject }
        assertEquals(listOf("apply_effect", "set_var", "if", "wait", "else", "apply_effect", "end"), steps.map { it.str("do") })
        assertEquals("whole_screen", steps[0].str("scope"))
        assertEquals("for", steps[0].obj("length").str("until"))
        assertEquals("5000", steps[0].obj("length").str("duration_ms"))
        assertEquals("any", steps[2].str("gate"))
        val test = (steps[2].getValue("of") as JsonArray)[0].jsonObject
        assertEquals(listOf("var", "ge"), listOf(test.str("test"), test.str("op")))
        assertEquals("after_previous", steps[3].str("start"))
        assertEquals("region", steps[5].str("scope"))
        val nsfwRule = levels[0].jsonObject.getValue("rules").jsonArray[1].jsonObject
        assertEquals(listOf("nsfw", "0.7"), listOf(nsfwRule.obj("when").str("kind"), nsfwRule.obj("when").str("min_confidence")))
        assertEquals("inside", nsfwRule.str("zone_mode"))
        val timerRule = levels[1].jsonObject.getValue("rules").jsonArray[0].jsonObject
        assertEquals(listOf("timer", "60000"), listOf(timerRule.obj("when").str("kind"), timerRule.obj("when").str("every_ms")))
        assertEquals("seen", (timerRule.obj("only_if").getValue("of") as JsonArray)[0].jsonObject.str("test"))
        assertEquals("1000", timerRule.getValue("do").jsonArray[1].jsonObject.str("max_ms"))
        assertEquals("text", json.obj("variables").obj("mood").str("format"))
    }

    private fun JsonObject.obj(key: String) = getValue(key).jsonObject

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
}
