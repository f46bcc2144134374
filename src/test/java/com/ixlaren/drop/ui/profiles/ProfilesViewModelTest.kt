package com.ixlaren.drop.ui.profiles

import android.app.Application
import android.content.pm.ActivityInfo
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.MainActivity
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.parseBundle
import com.ixlaren.drop.core.model.BundleParse
import com.ixlaren.drop.data.CreatorSeals
import com.ixlaren.drop.data.CreatorUnlock
import com.ixlaren.drop.data.JsonFileStore
import com.ixlaren.drop.data.ProfileMerge
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.data.SessionRepositoryImpl
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.service.DropService
import kotlinx.coroutines.flow.update
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule as JUnitRule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfilesViewModelTest {
    private val tmp = TemporaryFolder()
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:JUnitRule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName; exported = true },
            )
        }
    }).around(compose)

    private lateinit var repo: ProfileRepositoryImpl
    private lateinit var sessions: SessionRepositoryImpl

    /** A bundle file with one level holding one rule, and one sequence. */
    private val bundleText = ProfileBundle(
        ProfileMeta(id = "abc-123", title = "Night pack", creator = "Creator"),
        Profile(
            levels = listOf(Level("deep", "Deep", rules = listOf(Rule(id = "nap", trigger = Trigger.Timer(60_000), steps = listOf(DoStep.Wait(1_000)))))),
            effectSets = mapOf("calm" to listOf(DoStep.Wait(500))),
        ),
    ).toText()

    private var saved: Pair<ProfileRepositoryImpl, SessionRepositoryImpl>? = null
    private val models = ViewModelStore()

    /** The view model as the app gets it; cleared after each test, which ends its coroutines. */
    private fun model(): ProfilesViewModel =
        ViewModelProvider(models, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[ProfilesViewModel::class.java]

    @Before
    fun graph() {
        // The app's graph is built once per process; this test swaps in fresh stores and puts the
        // app's back afterwards.
        saved = AppGraph.profileRepository to AppGraph.sessionStore
        DropService._state.value = ServiceState()
        repo = ProfileRepositoryImpl(tmp.newFolder("files"), Dispatchers.IO)
        sessions = SessionRepositoryImpl().apply {
            fileStore = JsonFileStore(File(tmp.root, "session.json"), Session.serializer(), Dispatchers.IO) { Session() }
            values = fileStore.values
        }
        AppGraph.profileRepository = repo
        AppGraph.sessionStore = sessions
        if (runCatching { AppGraph.onlineStore }.isFailure) AppGraph.onlineStore = OnlineStore(app)
    }

    @After
    fun unseal() {
        models.clear()
        SealedEdit.reply?.complete(SealedEdit.Choice.Cancel)
        saved?.let { (p, s) -> AppGraph.profileRepository = p; AppGraph.sessionStore = s }
        DropService._state.value = ServiceState()
        CreatorSeals.check = { json -> uniffi.drop_ffi.verifyCreatorSeal(json)?.let { CreatorUnlock(it.creatorId, it.creator) } }
        CreatorSeals.last = null
    }

    /** Runs the main looper until [done] holds (the view model works on Main and IO). */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun titles(vm: ProfilesViewModel) = vm.profiles.value.map { it.title }.sorted()

    @Test
    fun createSwitchCopyDeleteAndSwitchingIsRefusedWhileEffectsAreOn() {
        val vm = model()
        until { vm.profiles.value.isNotEmpty() }
        val first = vm.activeId.value
        vm.createBlank("Evening")
        until { vm.profiles.value.size == 2 }
        val evening = vm.profiles.value.first { it.title == "Evening" }

        DropService._state.update { it.copy(running = true) }
        until { vm.sessionOn.value }
        vm.switch(evening.id)
        Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(first, vm.activeId.value)

        DropService._state.update { it.copy(running = false) }
        until { !vm.sessionOn.value }
        vm.switch(evening.id)
        until { vm.activeId.value == evening.id }

        vm.duplicate(evening.id)
        until { vm.profiles.value.size == 3 }
        assertTrue("Evening (copy)" in titles(vm))
        val copy = vm.profiles.value.first { it.title == "Evening (copy)" }
        vm.delete(copy.id)
        until { vm.profiles.value.size == 2 }

        vm.editDetails(evening.id, "Late evening", "wind down", "me", "2.0.0")
        until { vm.profiles.value.any { it.title == "Late evening" } }
        val edited = vm.profiles.value.first { it.id == evening.id }
        assertEquals(listOf("wind down", "me", "2.0.0"), listOf(edited.description, edited.creator, edited.version))
        vm.setLockSwitch(evening.id, "deepen_only")
        until { vm.lockSwitches.value[evening.id] == "deepen_only" }
    }

    @Test
    fun importInstallsOrMergesAndExportReadsBack() {
        val vm = model()
        until { vm.profiles.value.isNotEmpty() }
        val pick = Uri.parse("content://docs.example/pick/night.subcontrol")
        shadowOf(app.contentResolver).registerInputStream(pick, ByteArrayInputStream(bundleText.encodeToByteArray()))
        vm.importCandidate(pick)
        until { vm.importing.value != null }
        assertEquals("Night pack", vm.importing.value!!.bundle.meta.title)
        vm.confirmImport(ProfilesViewModel.ImportMode.NewProfile, ProfileMerge.Picks.all)
        assertNull(vm.importing.value)
        until { vm.profiles.value.any { it.id == "abc-123" } }
        until { vm.counts.value["abc-123"] == ProfileCounts(1, 1, 1) }

        // Merge lands the level and the sequence in the active profile, which stays active.
        val active = vm.activeId.value
        shadowOf(app.contentResolver).registerInputStream(pick, ByteArrayInputStream(bundleText.encodeToByteArray()))
        vm.importCandidate(pick)
        until { vm.importing.value != null }
        vm.confirmImport(ProfilesViewModel.ImportMode.Merge, ProfileMerge.Picks.all)
        until { vm.counts.value[active]?.sequences == 1 }
        assertEquals(active, vm.activeId.value)
        assertEquals(2, vm.profiles.value.size)

        // An unreadable file opens no import.
        val junk = Uri.parse("content://docs.example/pick/junk.subcontrol")
        shadowOf(app.contentResolver).registerInputStream(junk, ByteArrayInputStream("{}".encodeToByteArray()))
        vm.importCandidate(junk)
        Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.importing.value)

        val out = File(tmp.root, "export.subcontrol")
        vm.export("abc-123", Uri.fromFile(out))
        until { out.length() > 0 }
        val back = parseBundle(out.readText()) as BundleParse.Ok
        assertEquals("Night pack", back.bundle.meta.title)
        assertEquals(listOf("nap"), back.bundle.profile.levels.single().rules.map { it.id })
    }

    @Test
    fun aFailedImportOfAFileOpenedWithTheAppShowsItsErrorInTheSnackbar() {
        runBlocking { AppGraph.settingsRepository.update { it.copy(onboardingDone = true) } }
        val file = Uri.parse("content://docs.example/pick/future.subcontrol")
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream("""{"format":9,"profile":{}}""".encodeToByteArray()))
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, file).setClass(app, MainActivity::class.java)).setup()
        try {
            compose.waitUntil(30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodesWithText("made by a newer version of Sub Control", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            main.pause().stop().destroy()
        }
    }

    @Test
    fun editingACreatorSealedProfileOffersAnEditOnACopy() {
        // A seal that verifies while the profile keeps its creator's title.
        CreatorSeals.check = { json -> if ("\"Night pack\"" in json) CreatorUnlock("c1", "Creator") else null }
        val sealed = ProfileBundle(ProfileMeta(id = "abc-123", title = "Night pack", creatorSeal = JsonPrimitive("seal")), Profile())
        runBlocking { repo.importBundle(sealed.toText()).getOrThrow() }
        val vm = model()
        until { vm.unlocks.value["abc-123"] != null }

        compose.setContent { SealedEditPrompt() }
        vm.editDetails("abc-123", "Mine now", "", "", "1.0.0")
        until { SealedEdit.asking.value != null }
        // Not the active profile, so a copy is offered.
        compose.onNodeWithText("Edit creator profile?").assertExists()
        compose.onNodeWithText("Edit a copy").performClick()
        until { vm.profiles.value.any { it.title == "Mine now" } }
        // The sealed original is untouched; the edit landed on its copy.
        assertEquals("Night pack", vm.profiles.value.first { it.id == "abc-123" }.title)
        assertNotNull(vm.unlocks.value["abc-123"])
        compose.onNodeWithText("Edit creator profile?").assertDoesNotExist()
    }

    @Test
    fun listShowsCountsAndHoldsUseWhileEffectsAreOn() {
        val metas = listOf(ProfileMeta(id = "a", title = "Soft"), ProfileMeta(id = "b", title = "Night pack", creator = "Creator"))
        val used = mutableListOf<String>()
        compose.setContent {
            ProfileList(
                metas, "a", emptyList(), mapOf("b" to ProfileCounts(2, 1, 0)), emptyMap(), emptyList(),
                effectsOn = true, creatorSync = false, onUse = { used += it.id }, onMenu = {}, onImport = {}, onNew = {},
            )
        }
        compose.onNodeWithText("2 profiles").assertExists()
        compose.onNodeWithText("Turn effects off to switch profiles.").assertExists()
        compose.onNodeWithText("by Creator · v1.0.0", substring = true).assertExists()
        compose.onNodeWithText("2 levels · 1 rule", substring = true).assertExists()
        compose.onNodeWithText("Use").performClick()
        assertTrue(used.isEmpty())
    }

    @Test
    fun customMergeSendsOnlyThePickedRules() {
        val bundle = (parseBundle(bundleText) as BundleParse.Ok).bundle
        var got: Pair<ProfilesViewModel.ImportMode, ProfileMerge.Picks>? = null
        compose.setContent {
            ImportProfileSheet(ProfilesViewModel.ImportCandidate(bundle, bundleText, null), { mode, picks -> got = mode to picks }, {})
        }
        compose.onNodeWithText("custom merge").performClick()
        // Every rule starts picked; tapping "nap" leaves it out.
        compose.onNodeWithText("nap").performClick()
        compose.onNodeWithText("Import").performClick()
        assertEquals(ProfilesViewModel.ImportMode.CustomMerge, got!!.first)
        assertEquals(emptySet<String>(), got!!.second.rules)
        assertEquals(setOf("calm"), got!!.second.sequences)
    }
}
