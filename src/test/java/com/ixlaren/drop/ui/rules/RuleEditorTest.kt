package com.ixlaren.drop.ui.rules

import android.app.Application
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onFirst
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.capture.LastFrame
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.MatchModeKind
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.RuleGate
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.StartMode
import com.ixlaren.drop.core.model.StopWhen
import com.ixlaren.drop.core.model.Test as VarTest
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.ZoneMode
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.ui.rules.editor.TRIGGER_OPTIONS
import com.ixlaren.drop.core.model.VarFormat
import com.ixlaren.drop.ui.rules.editor.VarBox
import com.ixlaren.drop.ui.rules.editor.kindKey
import com.ixlaren.drop.ui.rules.editor.varTyped
import com.ixlaren.drop.ui.theme.DropTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule as JUnitRule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rule editor as the app opens it, saving through RulesViewModel into a profile in a temporary folder. */
@Config(qualifiers = "w411dp-h4000dp")
@RunWith(RobolectricTestRunner::class)
class RuleEditorTest {
    private val tmp = TemporaryFolder()
    private val compose = createComposeRule()

    @get:JUnitRule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName; exported = true },
            )
        }
    }).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var repo: ProfileRepositoryImpl

    @Before
    fun graph() {
        freshGraph()
        repo = ProfileRepositoryImpl(tmp.newFolder("files"), Dispatchers.IO)
        AppGraph.profileRepository = repo
        LastFrame._snapshot.value = null
    }

    private fun saved(): Rule? = runBlocking { repo.current() }.levels.single().rules.singleOrNull()

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; saved ${saved()}\n" + compose.onRoot(useUnmergedTree = true).printToString() }
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    /** Opens the editor on [rule] (null: a new rule) for level "soft"; saving goes to RulesViewModel.saveRule. */
    private fun edit(rule: Rule?) {
        runBlocking { repo.save(Profile(levels = listOf(Level("soft", "Soft")))) }
        compose.setContent {
            DropTheme {
                val vm: RulesViewModel = viewModel()
                RuleEditorScreen(
                    rule, listOf(Level("soft", "Soft")), listOf("blur", "pixelate"), emptyList(), SettingsRepository.Settings(),
                    onSave = { vm.saveRule("soft", it) }, onRemove = null, onClose = {}, onOpenSettings = {},
                )
            }
        }
        compose.waitForIdle()
    }

    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().performClick()
    private fun save() = compose.onAllNodesWithText("Save rule").onFirst().performClick()
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private val screenRule = Rule(
        id = "r1", trigger = Trigger.Timer(30_000), steps = listOf(DoStep.ApplyEffect("blur", Scope.WholeScreen)),
        lifetime = Lifetime.For(10_000),
    )

    @Test
    fun triggerSheetPicksEachKindAndItsFieldsAreSaved() {
        edit(screenRule)
        for (option in TRIGGER_OPTIONS) {
            compose.onNodeWithText("Trigger").performClick()
            click(option.label)
            save()
            until { saved()?.trigger?.kindKey() == option.kind }
        }
        // A text trigger keeps the phrase added in its fields.
        compose.onNodeWithText("Trigger").performClick()
        click("text")
        click("+ add")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("drop")
        click("Add")
        save()
        until { (saved()?.trigger as? Trigger.Text)?.phrases?.map { it.pattern } == listOf("sleep", "drop") }
    }

    @Test
    fun doSectionStepsSaveAndAMissingSoundShowsItsGap() {
        edit(screenRule.copy(trigger = Trigger.Blink, steps = listOf(DoStep.ChasterAddTime(300)), lifetime = Lifetime.DEFAULT))
        // The Chaster step's seconds field.
        compose.onNodeWithText("300").performTextReplacement("600")
        save()
        until { saved()?.steps == listOf(DoStep.ChasterAddTime(600)) }

        // A sound step with no sound is refused with the gap the editor names.
        click("Play audio")
        save()
        until { shows("pick a sound") }
        assertEquals(listOf(DoStep.ChasterAddTime(600)), saved()?.steps)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("drop.mp3")
        save()
        until { (saved()?.steps?.first() as? DoStep.PlayAudio)?.asset == "drop.mp3" }

        click("OpenShock")
        save()
        until { saved()?.steps?.first() is DoStep.OpenShock }
        click("Send a notification")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("good")
        save()
        until { (saved()?.steps?.first() as? DoStep.SendNotification)?.text == "good" }
    }

    private fun settings() = runBlocking { AppGraph.settingsRepository.current() }
    private val chasterRule = screenRule.copy(trigger = Trigger.Blink, steps = listOf(DoStep.ChasterAddTime(300)), lifetime = Lifetime.DEFAULT)

    @Test
    fun aChasterStepsGapAndCapRowsStoreTheirSettings() {
        // (The settings store outlives a test.)
        runBlocking { AppGraph.settingsRepository.update { it.copy(chasterMinGapMs = 60_000L, chasterMaxPerHourMs = 3_600_000L) } }
        edit(chasterRule)
        // Min gap between adds (1m): 5m. Most per hour (1h): custom, then 90 minutes in its own row.
        click("1m")
        click("5m")
        click("1h")
        click("custom")
        until { settings().chasterMaxPerHourMs == 7_200_000L }
        compose.onNodeWithText("120").performTextReplacement("90")
        until { settings().let { it.chasterMinGapMs == 300_000L && it.chasterMaxPerHourMs == 5_400_000L } }
        runBlocking { AppGraph.settingsRepository.update { it.copy(chasterMinGapMs = 60_000L, chasterMaxPerHourMs = 3_600_000L) } }
    }

    @Test
    fun aMoneyAmountInWholeDollarsOrOneCentsDigitIsReported() {
        val got = mutableListOf<Long>()
        val typed = varTyped(VarBox(0, ""), VarFormat.Money) { got += it }
        listOf("\$2", "\$2.5", "-\$3.5").forEach(typed)
        assertEquals(listOf(200L, 250L, -350L), got)
    }

    @Test
    fun aZeroCustomCapIsNotStored() {
        runBlocking { AppGraph.settingsRepository.update { it.copy(chasterMaxPerHourMs = 5_400_000L) } }
        val stored = java.util.concurrent.CopyOnWriteArrayList<Long>()
        val watch = kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch { AppGraph.settingsRepository.settings.collect { stored += it.chasterMaxPerHourMs } }
        edit(chasterRule)
        // The client would read a zero cap as an hour: the field keeps 0 unsaved; 45 is stored.
        compose.onNodeWithText("90").performTextReplacement("0")
        compose.onNodeWithText("0").performTextReplacement("45")
        until { settings().chasterMaxPerHourMs == 2_700_000L && 2_700_000L in stored }
        watch.cancel()
        assertTrue(0L !in stored)
        runBlocking { AppGraph.settingsRepository.update { it.copy(chasterMaxPerHourMs = 3_600_000L) } }
    }

    @Test
    fun anEffectTilePicksUnderATriggerThatReadsNoText() {
        edit(screenRule)
        click("Pixelate")
        save()
        until { (saved()?.steps?.first() as? DoStep.ApplyEffect)?.effect == "pixelate" }
        // The screen-effect rule's pick stays over the whole screen.
        assertEquals(Scope.WholeScreen, (saved()!!.steps.first() as DoStep.ApplyEffect).scope)
    }

    @Test
    fun aNewScreenEffectRuleIsStoredOverTheWholeScreen() {
        edit(null)
        click("Automation builder")
        compose.onNodeWithText("Cover  ›", substring = true).performClick()
        compose.onNodeWithText("Screen effect", substring = true).performClick()
        click("Continue")
        compose.onNodeWithText("Trigger").performClick()
        click("timer")
        save()
        until { saved() != null }
        assertEquals(Scope.WholeScreen, (saved()!!.steps.first() as DoStep.ApplyEffect).scope)
    }

    @Test
    fun triggerSequenceOpensTheSequenceArchetype() {
        edit(null)
        click("Trigger sequence")
        until { shows("Sequence  ›") }
    }

    @Test
    fun aZoneDrawnOnTheLastFrameIsKeptWithItsMode() {
        LastFrame._snapshot.value = LastFrame.Snapshot(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888), 1080, 2160, 0L)
        edit(Rule(id = "z", trigger = Trigger.Text(listOf(Phrase("drop", MatchModeKind.Contains, null))), steps = listOf(DoStep.ApplyEffect("blur", Scope.Region)), lifetime = Lifetime.For(5_000)))
        click("anywhere on screen")
        click("+ new zone…")
        until { shows("Drag a box on your screen") }
        // The canvas fills the page under the bar: a drag there draws a new box.
        // Each move lands after a recomposition, as between frames on a phone.
        compose.onRoot().performTouchInput { down(Offset(100f, 200f)); moveTo(Offset(140f, 240f)) }
        compose.onRoot().performTouchInput { moveTo(Offset(250f, 500f)) }
        compose.onRoot().performTouchInput { up() }
        // A drag that starts outside the drawn box draws a new box from there.
        compose.onRoot().performTouchInput { down(Offset(300f, 700f)); moveTo(Offset(340f, 740f)) }
        compose.onRoot().performTouchInput { moveTo(Offset(400f, 800f)) }
        compose.onRoot().performTouchInput { up() }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("chat")
        click("Use zone")
        until { shows("Only count matches") }
        click("Overlaps")
        click("Inside")
        save()
        until { saved()?.zone == "chat" && saved()?.zoneMode == ZoneMode.Inside }
        val zone = runBlocking { repo.current() }.zones.getValue("chat")
        assertTrue(zone.w > 0f && zone.h > 0f)
        // The kept box is the second one, not the first box resized.
        assertTrue(zone.x > 0.5f)
    }

    @Test
    fun advancedFieldsLifetimeAndChanceAreSavedAndGatesKept() {
        // The editor has no fields for only-if and stop-when; it keeps them as they are.
        val gate = RuleGate(of = listOf(VarTest.Chance(0.5f)))
        val stop = StopWhen(Trigger.Blink)
        edit(screenRule.copy(trigger = Trigger.Blink, onlyIf = gate, stopWhen = stop))
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // A mantra lifetime needs its mantra before the rule saves.
        click("until you say it")
        save()
        until { shows("add a mantra") }
        // The mantra field comes just before the two empty Called fields.
        val empty = compose.onAllNodes(hasSetTextAction() and SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        empty[empty.fetchSemanticsNodes().size - 3].performTextInput("I obey")
        click("Advanced")
        click("In")
        click("Instant")
        save()
        until { saved()?.lifetime is Lifetime.MantraSpoken }
        val rule = saved()!!
        assertEquals("I obey", (rule.lifetime as Lifetime.MantraSpoken).phrase.pattern)
        assertEquals(0.5f, rule.chance, 0.01f)
        assertEquals(Envelope(0L, 0L), rule.envelope)
        assertEquals(gate, rule.onlyIf)
        assertEquals(stop, rule.stopWhen)
    }

    @Test
    fun aWholeScreenCoverUntilTurnedOffAsksBeforeSaving() {
        edit(screenRule)
        click("until off")
        save()
        until { shows("This rule might stop you using your phone") }
        assertEquals(null, saved())
        click("Yes, save it")
        until { saved()?.lifetime == Lifetime.TurnedOff }
    }

    @Test
    fun theSequenceEditorNamesCoveredAndEndlessSteps() {
        val cover = listOf(DoStep.ApplyEffect("pixelate", Scope.WholeScreen), DoStep.ApplyEffect("blur", Scope.WholeScreen))
        val endless = listOf(
            DoStep.ApplyEffect("pixelate", Scope.Region, length = Lifetime.TurnedOff),
            DoStep.Wait(1_000, start = StartMode.AfterPrevious),
        )
        runBlocking { repo.save(Profile(levels = listOf(Level("soft", "Soft")), effectSets = mapOf("cover" to cover, "endless" to endless))) }
        var open by mutableStateOf("cover")
        compose.setContent { DropTheme { key(open) { SequenceEditorScreen(open) {} } } }
        // Two opaque whole-screen effects in one moment: the later one hides the first; Split staggers them.
        until { shows("“blur” fills the screen in the same moment as “pixelate”") }
        click("Split")
        until { !shows("fills the screen") }
        open = "endless"
        until { shows("step 2 waits for a step that never ends. give “pixelate” a length that does") }
    }

    @Test
    fun quickSetupsBuildTheirRulesIntoTheActiveProfile() {
        runBlocking { repo.save(Profile(levels = listOf(Level("soft", "Soft")))) }
        var opened by mutableIntStateOf(0)
        compose.setContent {
            DropTheme {
                val vm: RulesViewModel = viewModel()
                // Each save opens a fresh editor on the add page, as adding another rule does.
                key(opened) {
                    RuleEditorScreen(
                        null, listOf(Level("soft", "Soft")), listOf("blur"), emptyList(), SettingsRepository.Settings(),
                        onSave = { vm.saveRule("soft", it); opened++ }, onRemove = null, onClose = {}, onOpenSettings = {},
                    )
                }
            }
        }
        fun rules() = runBlocking { repo.current() }.levels.single().rules
        fun setup(title: String, fill: () -> Unit) {
            val before = rules().size
            click(title)
            fill()
            compose.onAllNodesWithText("Save rule").onLast().performClick()
            compose.waitForIdle()
            if (shows("Yes, save it")) click("Yes, save it")
            until { rules().size == before + 1 }
        }
        setup("Spirals") { click("nudity") }
        setup("Spirals") {
            click("words")
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("good")
        }
        setup("Affirmations") {}
        setup("Cover words") { compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("drop") }
        setup("Cover nudity") {}

        val made = rules()
        assertEquals(listOf("Spiral on nudity", "Spiral on words"), made.take(2).map { it.name })
        assertTrue((made[0].trigger as Trigger.Nsfw).classes.isNotEmpty())
        assertEquals(listOf("good"), (made[1].trigger as Trigger.Text).phrases.map { it.pattern })
        assertEquals("type_to_unlock", made[2].steps.filterIsInstance<DoStep.ApplyEffect>().single().effect)
        assertEquals(listOf("drop"), (made[3].trigger as Trigger.Text).phrases.map { it.pattern })
        assertEquals(DoStep.ApplyEffect("pixelate", Scope.Region), made[4].steps.single())
    }
}
