package com.ixlaren.drop.ui.effects

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.Scope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EffectKnobsTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply {
                    name = ComponentActivity::class.java.name
                    packageName = app.packageName
                    exported = true
                },
            )
        }
    }).around(compose)

    @Test
    fun filterEditorSwitchesSelectionAndSecondsCommitOnFocusLoss() {
        var filter: FilterSpec = FilterSpec.from("glow", JsonObject(emptyMap()))!!
        val written = mutableListOf<JsonElement>()
        compose.setContent {
            Column {
                FilterSpecEditor(filter) { filter = it }
                KnobControl(Knob.Seconds("visible_for", "Visible for (s)", 0.05f..60f), JsonPrimitive(1f), false, { written += it }, {}, {})
                KnobControl(Knob.Text(32, "word", "word"), JsonPrimitive("obey"), false, { written += it }, {}, {})
            }
        }
        compose.onNodeWithText("Content").performClick()
        compose.onNodeWithText("Text").performClick()
        assertTrue(filter.text)
        // Typed seconds are clamped to the range and sent only when the field loses focus.
        compose.onNodeWithText("1").performTextReplacement("90")
        assertTrue(written.isEmpty())
        compose.onNodeWithText("obey").performSemanticsAction(SemanticsActions.RequestFocus)
        assertEquals(60f, written.single().jsonPrimitive.content.toFloat())
    }

    @Test
    fun knobListsFollowTypeAndMode() {
        assertEquals(knobsFor("censor_bar", null), knobsFor("black_bar", null))
        assertTrue(knobsFor("text_dynamics", null).any { it.key == "floor" })
        assertFalse(knobsFor("text_dynamics", JsonObject(mapOf("preset" to JsonPrimitive("mushroom")))).any { it.key == "floor" })
        val flash = knobsFor("text_replacement", JsonObject(mapOf("mode" to JsonPrimitive("flash")))).map { it.key }
        assertTrue(flash.containsAll(listOf("replacement", "min_interval", "visible_for")))
        assertEquals(listOf("font", "amount"), knobsFor("text_replacement", null).map { it.key })
        // Caution tape has no border or glow; dialog styles get titles and buttons.
        assertFalse(labelledCensorKnobs(CensorStyle.CautionTape).any { it.key == "border" })
        assertTrue(labelledCensorKnobs(CensorStyle.Windows).map { it.key }.containsAll(listOf("titles", "buttons")))
        assertTrue(knobsFor("unknown", null).isEmpty())
    }

    @Test
    fun knobValuesFoldColoursAndCompareNumbersLoosely() {
        val file = DropEffectFile(
            "image_overlay", "x",
            params = JsonObject(mapOf(
                "tint" to JsonArray(listOf(1, 0.5, 0).map(::JsonPrimitive)),
                "overflow" to JsonObject(mapOf("left" to JsonPrimitive(0.25))),
            )),
        )
        val base = knobBase(file)
        assertEquals("#ff8000", base["tint"]!!.jsonPrimitive.content.lowercase().take(7))
        assertEquals(0.25, base["overflow_left"]!!.jsonPrimitive.content.toDouble(), 1e-6)
        assertTrue(sameKnob(JsonPrimitive(1), JsonPrimitive(1.0)))
        assertFalse(sameKnob(JsonPrimitive("a"), JsonPrimitive("b")))
    }

    @Test
    fun slidersAndPhraseLinesRoundTrip() {
        val range = 4f..512f
        assertEquals(4f, logValue(0f, range), 1e-3f)
        assertEquals(512f, logValue(1f, range), 1e-2f)
        assertEquals(0.5f, logFraction(logValue(0.5f, range), range), 1e-4f)
        assertEquals(2.5f, snap(2.4f, 0.5f))
        assertEquals(JsonPrimitive(3), numberJson(3.2f, 1f))
        assertEquals("1 second", Knob.Num("s", "s", 1f..300f, " seconds", decimals = 0, singularSuffix = " second").format(1f))
        assertEquals(listOf("a", "", "b"), readLines("a\r\n\n b ", keepBlanks = true))
        assertEquals(emptyList<String>(), readLines("  \n ", keepBlanks = true))
        assertEquals(listOf("a", "b"), readLines("a\n\nb", keepBlanks = false))
    }

    @Test
    fun pickedStepsKeepTextFiltersOnTextAndReuseTheOpenStep() {
        val glow = PickableEffect("glow", "Glow", false)
        val onText = selectedEffectStep(glow, EffectPurpose.Text, true, false, null, null, null)!!
        assertEquals("text", onText.style!!["selection"]!!.jsonPrimitive.content)
        // Text not allowed: the filter works on content instead.
        val onContent = selectedEffectStep(glow, EffectPurpose.Text, false, false, null, null, null)!!
        assertEquals("content", onContent.style!!["selection"]!!.jsonPrimitive.content)
        val open = DoStep.ApplyEffect(effect = "glow", scope = Scope.Region, style = onContent.style)
        assertSame(open, selectedEffectStep(glow, null, true, false, open, "glow", null))
        assertEquals(EffectPurpose.Text, effectPurpose(PickableEffect("text_dynamics", "Physics", false), null))
    }
}
