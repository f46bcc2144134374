package com.ixlaren.drop.data

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Trigger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule as JUnitRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ProfileImportTest {
    @get:JUnitRule val tmp = TemporaryFolder()

    /** A bundle file with one level "surface" holding one rule, and one sequence. */
    private val bundleText = ProfileBundle(
        ProfileMeta(id = "abc-123", title = "Night pack"),
        Profile(
            levels = listOf(
                Level("surface", "Surface", rules = listOf(Rule(id = "nap", trigger = Trigger.Timer(60_000), steps = listOf(DoStep.Wait(1_000))))),
            ),
            effectSets = mapOf("calm" to listOf(DoStep.Wait(500))),
        ),
    ).toText()

    @Test
    fun bundleIsImportedAsANewProfile() = runBlocking {
        val repo = ProfileRepositoryImpl(tmp.root, Dispatchers.IO)
        val meta = repo.importBundle(bundleText).getOrThrow()
        // The bundle's own id is kept while it is free; a second import gets a fresh one.
        assertEquals("abc-123", meta.id)
        assertEquals("Night pack", meta.title)
        assertTrue(meta.createdAt.isNotEmpty())
        val second = repo.importBundle(bundleText).getOrThrow()
        assertTrue(second.id != "abc-123")
        assertEquals(listOf("nap"), repo.bundle("abc-123")!!.profile.levels.single().rules.map { it.id })
        assertTrue(repo.importBundle("{}").isFailure)
    }

    @Test
    fun bundleIsMergedIntoTheActiveProfile() = runBlocking {
        val repo = ProfileRepositoryImpl(tmp.root, Dispatchers.IO)
        val before = repo.current()
        val merge = repo.mergeMarketBundle(bundleText).getOrThrow()
        assertTrue(merge.changed)
        assertEquals(listOf("nap"), merge.addedRules)
        assertEquals(listOf("calm"), merge.addedSets)
        val after = ProfileRepositoryImpl(tmp.root, Dispatchers.IO).current()
        // The incoming "surface" collides with the starter level and lands under a new id.
        assertEquals(before.levels.map { it.id } + "surface (2)", after.levels.map { it.id })
        assertEquals(before.effectSets.keys + "calm", after.effectSets.keys)
        // Merging the same bundle again adds its level again but no rule id twice.
        assertEquals(listOf("nap (2)"), repo.mergeMarketBundle(bundleText).getOrThrow().addedRules)
    }

    @Test
    fun theSpiralPresetAddsTheDropRuleToTheActiveProfile() = runBlocking {
        val repo = ProfileRepositoryImpl(tmp.root, Dispatchers.IO)
        val blank = repo.createBlank("Blank").getOrThrow()
        repo.switch(blank.id).getOrThrow()
        assertEquals(null, Presets.dropRuleIn(repo.current()))
        repo.save(Presets.withSpiral(repo.current())!!).getOrThrow()
        val saved = ProfileRepositoryImpl(tmp.root, Dispatchers.IO).current()
        assertEquals("drop-now", Presets.dropRuleIn(saved))
        assertTrue("raven_drop" in saved.effectSets)
    }

    @Test
    fun aCreatorSealedBundleKeepsItsSealUnlessAnEditBreaksAVerifiedSeal() = runBlocking {
        val seal = JsonObject(mapOf("creator_id" to JsonPrimitive("c1"), "sig" to JsonPrimitive("00ff")))
        val sealed = ProfileBundle(ProfileMeta(id = "5ea1", title = "Sealed", creatorSeal = seal), Profile()).toText()
        val repo = ProfileRepositoryImpl(tmp.root, Dispatchers.IO)
        val meta = repo.importBundle(sealed).getOrThrow()
        assertEquals(seal, meta.creatorSeal)
        // The engine verifies no seal in this build, so an edit keeps the seal as it came.
        repo.rename(meta.id, "Renamed").getOrThrow()
        assertEquals(seal, ProfileRepositoryImpl(tmp.root, Dispatchers.IO).bundle(meta.id)!!.meta.creatorSeal)

        // A seal that verified is dropped once an edit no longer verifies.
        val engine = CreatorSeals.check
        try {
            CreatorSeals.check = { text -> if ("\"Renamed\"" in text) CreatorUnlock("c1", "Creator") else null }
            repo.rename(meta.id, "Edited").getOrThrow()
            assertEquals(null, repo.bundle(meta.id)!!.meta.creatorSeal)
        } finally {
            CreatorSeals.check = engine
        }
    }
}
