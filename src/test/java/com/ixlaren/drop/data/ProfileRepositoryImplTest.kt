package com.ixlaren.drop.data

import com.ixlaren.drop.core.model.BundleError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class ProfileRepositoryImplTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun repo() = ProfileRepositoryImpl(tmp.root, Dispatchers.IO)

    private suspend fun ProfileRepositoryImpl.titles() = profilesMeta.first().map { it.title }

    @Test
    fun createRenameCopySwitchDeleteAndThePointerSurvivesARestart() = runBlocking {
        val repo = repo()
        assertEquals(listOf("My profile"), repo.titles())
        assertEquals(ProfileRepositoryImpl.PRIMARY_ID, repo.activeProfileId.first())

        val work = repo.createBlank("  Work ").getOrThrow()
        assertEquals("Work", work.title)
        repo.rename(work.id, "Office").getOrThrow()
        val copy = repo.duplicate(work.id).getOrThrow()
        assertEquals("Office (copy)", copy.title)
        assertEquals(listOf("My profile", "Office", "Office (copy)"), repo.titles())

        repo.switch(copy.id).getOrThrow()
        assertEquals(copy.id, repo.activeProfileId.first())
        // The active profile can't be deleted; another one can.
        assertTrue(repo.delete(copy.id).isFailure)
        repo.delete(work.id).getOrThrow()
        assertFalse(File(tmp.root, "profiles/${work.id}.subcontrol").exists())

        val again = repo()
        assertEquals(copy.id, again.activeProfileId.first())
        assertEquals(listOf("My profile", "Office (copy)"), again.titles())
    }

    @Test
    fun aCorruptProfileFileIsListedAsUnreadable() = runBlocking {
        val repo = repo()
        repo.createBlank("Fine").getOrThrow()
        File(tmp.root, "profiles/broken.subcontrol").writeText("{ not json")

        val again = repo()
        assertEquals(listOf("Fine", "My profile"), again.titles())
        val unreadable = again.unreadable.first().single()
        assertEquals("broken", unreadable.id)
        assertTrue(unreadable.error is BundleError.Json)
    }

    @Test
    fun unknownIdsFail() = runBlocking {
        val repo = repo()
        assertTrue(repo.switch("nope").isFailure)
        assertTrue(repo.duplicate("nope").isFailure)
        assertTrue(repo.delete("nope").isFailure)
        assertEquals(ProfileRepositoryImpl.PRIMARY_ID, repo.activeProfileId.first())
    }

    @Test
    fun aProfileThatCantBeWrittenIsNotAdded() = runBlocking {
        val repo = repo()
        assertEquals(listOf("My profile"), repo.titles())
        // The profiles folder turns into a file, so every bundle write fails.
        File(tmp.root, "profiles").run { deleteRecursively(); writeText("") }
        assertTrue(repo.createBlank("Work").isFailure)
        assertTrue(repo.duplicate(ProfileRepositoryImpl.PRIMARY_ID).isFailure)
        assertEquals(listOf("My profile"), repo.titles())
    }

    @Test
    fun effectSettingsSavedAtOnceAreAllKept() = runBlocking {
        val repo = repo()
        val keys = (1..20).map { "fx$it" }
        keys.map { key -> async(Dispatchers.IO) { repo.setEffectOverride(key, JsonObject(mapOf("v" to JsonPrimitive(key)))) } }
            .awaitAll().forEach { it.getOrThrow() }
        assertEquals(keys.toSet(), repo().effectOverrides.first().keys)
    }
}
