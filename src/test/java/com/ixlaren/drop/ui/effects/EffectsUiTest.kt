package com.ixlaren.drop.ui.effects

import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.runtime.collectAsState
import com.ixlaren.drop.effects.ControllableFx
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.toSpec
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.data.EffectLibraryImpl
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EffectsUiTest {
    private val compose = createComposeRule()

    @get:Rule val tmp = TemporaryFolder()

    // The compose rule's ComponentActivity is registered first; AppGraph comes from DropApplication.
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

    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    @Test
    fun libraryListsInstalledBuiltInsAndUserEffectsImportsAndDeletes() {
        runBlocking { AppGraph.settingsRepository.update { it.copy(installedFx = "pixelate,hypno_spiral") } }
        val resolver = ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver
        val uri = Uri.parse("content://docs.example/fx/Pink.dropeffect")
        shadowOf(resolver).registerInputStream(
            uri, ByteArrayInputStream("""{"type":"censor_bar","name":"Pink","params":{"color":"#ff00cc"}}""".toByteArray()),
        )
        val model = EffectsViewModel()
        val messages = mutableListOf<String>()
        var catalog = emptyList<PickableEffect>()
        compose.setContent {
            catalog = rememberEffectCatalog().value
            androidx.compose.runtime.LaunchedEffect(model) { model.run { messages += it } }
        }
        model.importFile(uri)
        until { catalog.any { it.name == "Pink" } }
        val installed = catalog.filter { it.installed }
        assertTrue(installed.map { it.name }.containsAll(listOf("pixelate", "hypno_spiral", "Pink")))
        assertFalse(installed.any { it.name == "blur" })
        val pink = installed.first { it.name == "Pink" }
        assertTrue(pink.custom && pink.censor && pink.category == "censor")
        assertEquals("overlay", installed.first { it.name == "hypno_spiral" }.category)
        assertEquals("Pixelate", installed.first { it.name == "pixelate" }.label)
        // Search by purpose: the spiral takes the whole screen, the bars cover.
        assertTrue(installed.filter { offersPurpose(it, EffectPurpose.Cover) }.map { it.name }.containsAll(listOf("Pink", "pixelate")))
        assertFalse(offersPurpose(installed.first { it.name == "hypno_spiral" }, EffectPurpose.Cover))
        assertTrue(offersPurpose(installed.first { it.name == "hypno_spiral" }, EffectPurpose.WholeScreen))

        model.deleteRequest("pixelate")
        model.deleteRequest("Pink")
        until { catalog.none { it.name == "Pink" } && messages.size >= 3 }
        assertTrue(messages.first().startsWith("imported Pink"))
        assertTrue(messages.any { "built-in" in it })
        assertTrue(catalog.any { it.name == "pixelate" })
    }

    @Test
    fun editorSavesTheChangedKnobsIntoTheEffectFile() {
        var saved: DropEffectFile? = null
        compose.setContent { EffectEditorScreen(null, "countdown", { saved = it }, {}) }
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Give it a name first, hon.").assertExists()
        compose.onNodeWithText("Gooner spiral").performTextInput("Break time")
        compose.onNodeWithText("Take a break").performTextReplacement("stop")
        compose.onNodeWithText("Blur underneath").performClick()
        compose.onNodeWithText("#ffffff").performTextReplacement("#00ff88")
        compose.onNodeWithText("Save").performClick()
        val file = saved!!
        assertEquals("countdown", file.type)
        assertEquals("Break time", file.name)
        runBlocking { EffectLibraryImpl(tmp.root, null, Dispatchers.IO).save(file) }
        // A fresh library reads the file back from disk.
        assertTrue(File(tmp.root, "effects/break_time.dropeffect").isFile)
        val reread = runBlocking { EffectLibraryImpl(tmp.root, null, Dispatchers.IO).effects.first() }
        val spec = reread.first { it.name == "Break time" }.toSpec() as EffectSpec.Countdown
        assertEquals("stop", spec.label)
        assertFalse(spec.blurUnder)
        assertTrue(spec.textColour.value, spec.textColour.value.startsWith("#00ff88"))
    }

    @Test
    fun customiseSheetKnobsWriteTextPhrasesFontAndColour() {
        var saved: JsonObject? = JsonObject(emptyMap())
        compose.setContent { EffectCustomiseSheet("flash_card", null, { saved = it }, {}) }
        compose.onNodeWithText("add a phrase").performTextInput("obey")
        compose.onNodeWithText("Add").performScrollTo().performClick()
        compose.onNodeWithText("obey \u00d7").assertExists()
        compose.onNodeWithText("Sans").performScrollTo().performClick()
        compose.onNodeWithText("Mono").performClick()
        compose.onNodeWithText("auto text").performScrollTo().performClick()
        compose.onNodeWithText("Save").performClick()
        val knobs = saved!!
        assertEquals(JsonArray(listOf(JsonPrimitive("obey"))), knobs["phrases"])
        assertEquals("mono", knobs["font"]!!.jsonPrimitive.content)
        assertEquals("#ffffff", knobs["text_color"]!!.jsonPrimitive.content)
        // Knobs left as the file has them are not written.
        assertFalse("bg" in knobs || "size" in knobs)
    }

    @Test
    fun applyEffectPickerReturnsTheChosenEffect() {
        val effects = listOf(
            PickableEffect("pixelate", "Pixelate", false),
            PickableEffect("hypno_spiral", "Spiral", false),
        )
        var step: DoStep.ApplyEffect? = null
        compose.setContent { ApplyEffectPicker(effects, null) { step = it } }
        compose.onNodeWithText("Spiral").performClick()
        assertEquals("hypno_spiral", step!!.effect)
        assertEquals(Scope.WholeScreen, step!!.scope)
        // The Cover chip filters the spiral out.
        compose.onNodeWithText("Cover").performClick()
        compose.onNodeWithText("Spiral").assertDoesNotExist()
        compose.onNodeWithText("Pixelate").performClick()
        assertEquals("pixelate", step!!.effect)
        assertEquals(Scope.Region, step!!.scope)
    }

    @Test
    fun everyBuiltInAndAliasHasAnIconDrawable() {
        @Suppress("UNCHECKED_CAST")
        val aliases = EffectIconAssetsKt.effectIconAliases as Map<String, String>
        assertTrue(aliases.values.all { it in EffectIconAssetsKt.effectIconsById })
        compose.setContent {
            Column {
                EffectLibraryImpl.BUILT_INS.forEach { EffectIcon(it.name, type = iconType(it)) }
                EffectIcon(null, type = "no_such_effect")
                LibraryEffectIcon("hypno_spiral", Modifier)
            }
        }
        compose.waitForIdle()
    }

    @Test
    fun controllerButtonMarksAnEffectControllableByOthers() {
        val repo = AppGraph.settingsRepository
        runBlocking { repo.setControllable(listOf("pixelate"), true) }
        val pixelate = PickableEffect("pixelate", "Pixelate", false)
        val excluded = androidx.compose.runtime.mutableStateOf(emptySet<String>())
        compose.setContent {
            val settings = repo.settings.collectAsState(runBlocking { repo.current() }).value
            excluded.value = ControllableFx.excluded(settings)
            ControllerButton("pixelate", "pixelate" !in excluded.value, true, false) { on ->
                runBlocking { repo.setControllable(listOf("pixelate"), on) }
            }
        }
        assertTrue(controllable(excluded.value, pixelate))
        compose.onNodeWithContentDescription("pixelate").performClick()
        until { "pixelate" in excluded.value }
        assertFalse(controllable(excluded.value, pixelate))
        assertFalse(inState(excluded.value, pixelate, LibraryState.Controllable))
        // A text-only filter is never controllable, even when not excluded.
        assertFalse(controllable(emptySet(), PickableEffect("text_dynamics", "Physics", false)))
        // Under a state filter, an effect changed there stays listed until a filter changes.
        val filter = androidx.compose.runtime.mutableStateOf<LibraryState?>(LibraryState.Controllable)
        val kept = androidx.compose.runtime.mutableStateOf(emptySet<String>())
        assertFalse(stateOk(filter, excluded.value, kept, pixelate))
        keep(filter, kept, listOf("pixelate"))
        assertTrue(stateOk(filter, excluded.value, kept, pixelate))
    }

    @Test
    fun livePreviewDrawsTheEffectOverThePhotoWithItsOverride() {
        val glow = com.ixlaren.drop.core.model.FilterSpec.from("glow", JsonObject(mapOf("selection" to JsonPrimitive("text"))))!!
        compose.setContent {
            Column {
                EffectPreview("flash_card", JsonObject(mapOf("word" to JsonPrimitive("HIDDEN"))), Modifier.size(200.dp))
                EffectPreviewArt(glow, Modifier.size(200.dp), "glow", false)
                EffectPreview("no_such_effect", modifier = Modifier.size(40.dp))
            }
        }
        // The bundled photo loads, and the card flashes its override word over it.
        until { PreviewScene.photo != null }
        compose.onNodeWithText("HIDDEN", useUnmergedTree = true).assertExists()
    }
}
