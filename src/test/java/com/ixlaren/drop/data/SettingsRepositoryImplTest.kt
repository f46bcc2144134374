package com.ixlaren.drop.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryImplTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A repository on its own DataStore over [file]; the returned scope owns the store. */
    private fun open(file: File): Pair<SettingsRepositoryImpl, CoroutineScope> {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        return SettingsRepositoryImpl(PreferenceDataStoreFactory.create(scope = scope) { file }) to scope
    }

    @Test
    fun changedSettingsAreReadBackByANewRepository() = runBlocking {
        val file = File(tmp.root, "drop_settings.preferences_pb")
        val (first, scope) = open(file)
        first.update { it.copy(ocrResolution = "720p", debugOverlay = true) }
        first.update { it.copy(nsfwClearAfterMisses = null) }
        scope.coroutineContext[kotlinx.coroutines.Job]!!.cancelAndJoin()

        val (second, scope2) = open(file)
        val read = second.current()
        assertEquals("720p", read.ocrResolution)
        assertEquals(true, read.debugOverlay)
        // The nullable field keeps its null; untouched fields keep their defaults.
        assertEquals(null, read.nsfwClearAfterMisses)
        assertEquals(15, read.ocrScanHz)
        scope2.coroutineContext[kotlinx.coroutines.Job]!!.cancelAndJoin()
    }
}
