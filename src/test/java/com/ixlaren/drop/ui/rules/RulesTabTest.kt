package com.ixlaren.drop.ui.rules

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import android.content.pm.ActivityInfo
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import org.junit.rules.ExternalResource
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Escalation
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.MatchModeKind
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.Test as VarTest
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.VarOp
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.MainViewModel
import com.ixlaren.drop.ui.NavScreen
import com.ixlaren.drop.ui.Overlay
import com.ixlaren.drop.ui.theme.DropTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule as JUnitRule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules tab as the app shows it (RulesHome), on a profile in a temporary folder. */
@Config(qualifiers = "w411dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class RulesTabTest {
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
    private val snackbar = SnackbarHostState()
    private val overlay = mutableStateOf<Overlay?>(null)

    private fun actions() = DropAppActions(
        overlay, mutableStateOf(NavScreen.Rules), mutableStateOf(null), mutableIntStateOf(0), mutableStateOf(null),
        mutableStateOf(null), mutableStateOf(SettingsRepository.Settings()), {}, MainViewModel(app),
        mutableStateOf(null), mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), app,
        CoroutineScope(Dispatchers.Unconfined), snackbar, mutableStateOf(null),
    )

    private val phrase = Phrase("drop", MatchModeKind.Contains, null)

    @Before
    fun graph() {
        freshGraph()
        DropService._state.value = ServiceState()
        repo = ProfileRepositoryImpl(tmp.newFolder("files"), Dispatchers.IO)
        AppGraph.profileRepository = repo
    }

    @After
    fun reset() {
        DropService._state.value = ServiceState()
    }

    private fun profile(): Profile = runBlocking { repo.current() }

    /** Turns the main looper until [done] holds. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun show(p: Profile) {
        runBlocking { repo.save(p) }
        compose.setContent { owner = LocalViewModelStoreOwner.current; DropTheme { RulesHome(actions()) } }
        until { compose.onAllNodesWithText("Add level").fetchSemanticsNodes().isNotEmpty() }
    }

    private var owner: ViewModelStoreOwner? = null

    /** The view model RulesHome got from its owner. */
    private fun model() = ViewModelProvider(owner!!)[RulesViewModel::class.java]

    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    @Test
    fun aTextRuleShowsItsReadbackAndIsDisabledEditedMovedAndDeleted() {
        show(Profile(levels = listOf(Level("soft", "Soft"), Level("deep", "Deep"))))
        // Add rule opens the editor for the level; the editor hands its rule to the model.
        compose.onAllNodesWithText("Add rule")[0].performClick()
        assertEquals(Overlay.RuleEdit("soft", null), overlay.value)
        val rule = Rule(id = "r1", trigger = Trigger.Text(listOf(phrase)),
            steps = listOf(DoStep.ApplyEffect("blur", Scope.Region)), lifetime = Lifetime.For(5_000))
        model().saveRule("soft", rule)
        until { compose.onAllNodesWithContentDescription("“drop” → Blur the match for 5s", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(rule), profile().levels[0].rules)

        compose.onNodeWithContentDescription("Rule actions").performClick()
        compose.onNodeWithText("Turn off").performClick()
        until { !profile().levels[0].rules.single().enabled }

        compose.onNodeWithContentDescription("Rule actions").performClick()
        compose.onNodeWithText("Edit").performClick()
        assertEquals(Overlay.RuleEdit("soft", "r1"), overlay.value)

        compose.onNodeWithContentDescription("Rule actions").performClick()
        compose.onNodeWithText("Move to Deep").performClick()
        until { profile().levels.map { it.rules.size } == listOf(0, 1) }

        // Delete asks twice: in the menu, then in the sheet.
        compose.onNodeWithContentDescription("Rule actions").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete for good").performClick()
        compose.onNodeWithText("Delete rule").assertExists()
        compose.onNodeWithText("Delete").performClick()
        until { profile().levels.all { it.rules.isEmpty() } }
    }

    @Test
    fun makeASequenceLiftsTheRuleIntoANewSequenceThatTheRuleThenRuns() {
        val timeout = DoStep.Timeout(TimeoutScopeKind.ThisRule, durationMs = 60_000)
        val rule = Rule(id = "r1", trigger = Trigger.Text(listOf(phrase)), steps = listOf(DoStep.ApplyEffect("blur", Scope.Region), timeout))
        runBlocking { repo.save(Profile(levels = listOf(Level("soft", "Soft", rules = listOf(rule))))) }
        // The editor opens over the tab, as DropApp's overlay content shows it.
        compose.setContent {
            DropTheme {
                Box {
                    RulesHome(actions())
                    (overlay.value as? Overlay.SequenceEdit)?.let { SequenceEditorScreen(it.name) { overlay.value = null } }
                }
            }
        }
        until { compose.onAllNodesWithText("Add level").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Rule actions").performClick()
        compose.onNodeWithText("Make a sequence").performClick()
        until { compose.onAllNodesWithText("Save sequence").fetchSemanticsNodes().isNotEmpty() }
        // Named after its first effect; the rule's own trailing timeout stays on the rule.
        compose.onNodeWithText("Save sequence").performClick()
        until { overlay.value == null }
        assertEquals(listOf(DoStep.ApplyEffect("blur", Scope.Region)), profile().effectSets["blur"])
        assertEquals(DoStep.ApplyEffectSet("blur"), profile().levels[0].rules.single().steps.first())
    }

    @Test
    fun levelsAreAddedWithEscalationAndDecayRenamedAndDeleted() {
        show(Profile(levels = listOf(Level("soft", "Soft"))))
        compose.onNodeWithText("Add level").performClick()
        field(0).performTextInput("Deep")
        compose.onNodeWithText("Level up when they don't listen").performClick()
        field(1).performTextClearance(); field(1).performTextInput("4")
        field(2).performTextClearance(); field(2).performTextInput("60")
        compose.onNodeWithText("Level down after staying clean").performClick()
        field(3).performTextClearance(); field(3).performTextInput("30")
        compose.onNodeWithText("Save").performClick()
        until { profile().levels.size == 2 }
        val deep = profile().levels[1]
        assertEquals(listOf("Deep", Escalation(4, 60_000), 30_000L), listOf(deep.name, deep.escalation, deep.decayAfterMs))
        until { compose.onAllNodesWithText("level up after 4× in 1m · level down after 30s idle").fetchSemanticsNodes().isNotEmpty() }

        compose.onAllNodesWithContentDescription("Level settings")[1].performClick()
        field(0).performTextClearance(); field(0).performTextInput("Deeper")
        compose.onNodeWithText("Save").performClick()
        until { profile().levels[1].name == "Deeper" }
        assertEquals(Escalation(4, 60_000), profile().levels[1].escalation)

        // The sheet saves what is typed: an empty name is not refused.
        compose.onAllNodesWithContentDescription("Level settings")[1].performClick()
        field(0).performTextClearance()
        compose.onNodeWithText("Save").performClick()
        until { profile().levels[1].name == "" }

        compose.onAllNodesWithContentDescription("Level settings")[1].performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete level").assertExists()
        compose.onAllNodesWithText("Delete").onLast().performClick()
        until { profile().levels.map { it.id } == listOf("soft") }
    }

    @Test
    fun manualEffectsFireThroughTheServiceWhenThePowerIsOn() {
        val buzz = Rule(id = "m1", name = "Buzz", trigger = Trigger.Manual, steps = listOf(DoStep.ApplyEffect("blur", Scope.WholeScreen)))
        show(Profile(levels = listOf(Level("soft", "Soft")), manualEffects = listOf(buzz)))
        compose.onNodeWithText("Manual", substring = true).performClick()
        // With the power off the press is refused with its hint, and nothing is sent.
        compose.onNodeWithContentDescription("Fire Buzz").performClick()
        compose.onNodeWithText("effects are off, turn the power on").assertExists()
        assertNull(shadowOf(app).nextStartedService)

        DropService._state.value = ServiceState().copy(running = true)
        until { model().sessionOn.value }
        compose.onNodeWithContentDescription("Fire Buzz").performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(DropService.ACTION_FIRE_RULE, intent.action)
        assertEquals("m1", intent.getStringExtra("rule_id"))
        compose.onNodeWithText("Add manual trigger").performClick()
        assertEquals(Overlay.RuleEdit(null, null), overlay.value)
    }

    @Test
    fun sequencesAreListedRenamedAndDeletedUnlessARuleRunsThem() {
        val steps = listOf(
            DoStep.SetVar("n", value = 1),
            DoStep.If(of = listOf(VarTest.Var("n", VarOp.Ge, 1))),
            DoStep.Wait(2_000),
            DoStep.Else(),
            DoStep.Wait(500),
            DoStep.End(),
        )
        val user = Rule(id = "r1", trigger = Trigger.Manual, steps = listOf(DoStep.ApplyEffectSet("calm")))
        show(Profile(levels = listOf(Level("soft", "Soft", rules = listOf(user))), effectSets = mapOf("calm" to steps)))
        compose.onNodeWithText("Sequences", substring = true).performClick()
        compose.onNodeWithText("calm").assertExists()
        compose.onNodeWithText("6 effects").assertExists()

        // A rule still runs it: the delete is refused with the count.
        compose.onNodeWithText("⋯").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onAllNodesWithText("Delete")[0].performClick()
        until { snackbar.currentSnackbarData != null }
        assertEquals("1 rule still runs this sequence, unhook first", snackbar.currentSnackbarData?.visuals?.message)

        // Renaming repoints the rule that runs it.
        compose.onNodeWithText("calm").performClick()
        field(0).performTextClearance(); field(0).performTextInput("calmer")
        compose.onNodeWithText("Rename").performClick()
        until { profile().effectSets.keys == setOf("calmer") }
        assertEquals(listOf(DoStep.ApplyEffectSet("calmer")), profile().levels.single().rules.single().steps)
        assertFalse(profile().effectSets.containsKey("calm"))
        compose.onNodeWithText("New sequence").performClick()
        assertEquals(Overlay.SequenceEdit(null), overlay.value)
    }

    @Test
    fun switchToOnAForkCopyRunsItUnderTheOriginalsName() {
        val mine = listOf(DoStep.Wait(500))
        val theirs = listOf(DoStep.Wait(2_000), DoStep.Wait(100))
        val user = Rule(id = "r1", trigger = Trigger.Manual, steps = listOf(DoStep.ApplyEffectSet("calm")))
        show(Profile(levels = listOf(Level("soft", "Soft", rules = listOf(user))), effectSets = mapOf("calm" to mine, "calm 2" to theirs)))
        compose.onNodeWithText("Sequences", substring = true).performClick()
        until { compose.onAllNodesWithText("calm 2").fetchSemanticsNodes().isNotEmpty() }
        // The market landed "calm 2" beside "calm": its menu switches the rules' "calm" over to it.
        compose.onAllNodesWithText("⋯")[1].performClick()
        compose.onNodeWithText("Switch to").performClick()
        until { profile().effectSets["calm"] == theirs }
        assertEquals(mine, profile().effectSets["calm 2"])
        assertEquals(listOf(DoStep.ApplyEffectSet("calm")), profile().levels.single().rules.single().steps)
    }

    @Test
    fun aSequenceIsCreatedWithSetVarIfElseAndWaitSteps() {
        runBlocking { repo.save(Profile(levels = listOf(Level("soft", "Soft")))) }
        var closed = 0
        compose.setContent { DropTheme { SequenceEditorScreen(null) { closed++ } } }
        until { compose.onAllNodesWithText("New sequence").fetchSemanticsNodes().isNotEmpty() }
        // A blank name is refused with the editor's note.
        compose.onNodeWithText("Save sequence").performClick()
        until { compose.onAllNodesWithText("name this sequence").fetchSemanticsNodes().isNotEmpty() }
        field(0).performTextInput("calm")
        // Each added step opens its page; Done goes back to the list.
        for (verb in listOf("Set variable", "If", "Wait", "Else", "Wait", "End")) {
            compose.onNodeWithText("Add step").performClick()
            // The sheet's row is the newest clickable node with the verb's name.
            compose.onAllNodes(hasText(verb) and hasClickAction()).onLast().performClick()
            compose.onNodeWithText("Done").performClick()
        }
        compose.onNodeWithText("STEPS · 6").assertExists()
        compose.onNodeWithText("Save sequence").performClick()
        until { profile().effectSets.containsKey("calm") }
        val steps = profile().effectSets.getValue("calm")
        assertEquals(listOf("SetVar", "If", "Wait", "Else", "Wait", "End"), steps.map { it::class.simpleName })
        assertEquals(DoStep.SetVar("count"), steps[0])
        until { closed == 1 }
    }
}
