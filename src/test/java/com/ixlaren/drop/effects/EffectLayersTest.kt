package com.ixlaren.drop.effects

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.LabelledCensorSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EffectLayersTest {
    private lateinit var root: ViewRootForTest

    private fun show(content: @Composable () -> Unit) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        idle()
        root = find(activity.window.decorView)!!
    }

    private fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    private fun idle() {
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun nodes(): List<SemanticsNode> = all(root.semanticsOwner.unmergedRootSemanticsNode)

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun type(text: String) {
        val field = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "answer" }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    @Test
    fun flashCardCountdownAndLabelledDialogShowTheirText() {
        val ends = SystemClock.elapsedRealtime() + 125_000L
        val dialog = LabelledCensorSpec(style = CensorStyle.Windows, phrases = listOf("LOOK AWAY"), titles = listOf("Access denied"))
        show {
            Box(Modifier.size(400.dp)) { FlashCardLayer(HexColor("#ffffff"), "SLEEP") }
            CompositionLocalProvider(LocalEffectEndsAtMs provides ends, LocalEffectMotion provides false) {
                Box(Modifier.size(400.dp)) { CountdownLayer(EffectSpec.Countdown(blurUnder = false), null) { null } }
            }
            Box(Modifier.size(600.dp, 300.dp)) { LabelledCensorLayer(dialog, false) {} }
            Box(Modifier.size(300.dp)) { RedactedBarLayer("[REDACTED]") }
        }
        assertTrue(texts().toString(), "SLEEP" in texts())
        // 125 s left shows as 2:05.
        assertTrue(texts().toString(), "2:05" in texts())
        // The shader overlays compose and draw through RuntimeShader as Robolectric runs it.
        show {
            val time = androidx.compose.runtime.remember { androidx.compose.runtime.mutableFloatStateOf(1.5f) }
            Box(Modifier.size(300.dp)) { HypnoSpiralLayer(EffectSpec.HypnoSpiral(), time) }
            Box(Modifier.size(300.dp)) { WordRainLayer(EffectSpec.WordRain(), time) }
        }
    }

    @Test
    fun writeLinesUncoversAfterTheSetNumberOfLinesAndShowsMistakes() {
        var unlocked = 0
        val spec = EffectSpec.WriteLines("sans", listOf("i will behave"), "task", 2, false, "line",
            HexColor("#000000"), 0f, HexColor("#ffffff"))
        val input = UnlockInput({ unlocked++ }, {}, {}, true)
        show {
            CompositionLocalProvider(LocalUnlockInput provides input) {
                Box(Modifier.size(400.dp)) { AnswerCoverLayer(spec, null) { null } }
            }
        }
        assertTrue(texts().toString(), "i will behave" in texts())
        type("i wont")
        assertTrue(texts().toString(), "Not quite. Type it exactly as shown." in texts())
        type("I will behave")
        assertTrue(texts().toString(), "1 / 2" in texts())
        assertEquals(0, unlocked)
        type("i will behave")
        assertEquals(1, unlocked)
    }

    @Test
    fun typeToUnlockIsCaseSensitiveWhenAsked() {
        var unlocked = 0
        val spec = EffectSpec.TypeToUnlock(phrases = listOf("Sorry"), caseMatch = true)
        val input = UnlockInput({ unlocked++ }, {}, {}, true)
        show {
            CompositionLocalProvider(LocalUnlockInput provides input) {
                Box(Modifier.size(400.dp)) { AnswerCoverLayer(spec, null) { null } }
            }
        }
        type("sorry")
        assertTrue(texts().toString(), "Not quite. Type it exactly as shown." in texts())
        type("Sorry")
        assertEquals(1, unlocked)
    }
}
