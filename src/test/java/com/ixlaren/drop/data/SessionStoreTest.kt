package com.ixlaren.drop.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.ixlaren.drop.core.data.tryLock
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.ixlaren.drop.ffi.FfiSessionBridge
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun sessions(state: File) = SessionRepositoryImpl().apply {
        fileStore = JsonFileStore(File(state, "session.json"), Session.serializer(), Dispatchers.IO) { Session() }
        values = fileStore.values
    }

    @Test
    fun sessionIsReadBackAfterARestart() = runBlocking {
        val state = tmp.newFolder("state")
        sessions(state).update { it.copy(enabled = true, level = 2) }
        val again = sessions(state)
        assertEquals(Session(enabled = true, level = 2), again.current())
        assertEquals(Session(enabled = true, level = 2), again.values.first())
    }

    @Test
    fun resetRefusesWhileOnOrLockedAndOtherwiseWipesTheStateFolder() = runBlocking {
        val state = tmp.newFolder("state")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val settings = SettingsRepositoryImpl(
            PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "s.preferences_pb") },
        )
        settings.update { it.copy(onboardingDone = true) }
        val store = sessions(state)
        val reset = ResetInstallation(state, settings, store)
        File(state, "profiles").mkdirs()

        val now = System.currentTimeMillis()
        val lock = LockPolicy.UntilTime(now + 60_000)
        // The engine refuses to lock a session that is off; the stored session stays as it was.
        assertEquals(null, store.tryLock(FfiSessionBridge(), lock, now))
        store.update { it.copy(enabled = true) }
        assertTrue(reset.run().isFailure)
        assertEquals(lock, store.tryLock(FfiSessionBridge(), lock, now)?.lock)
        store.update { it.copy(enabled = false) }
        assertTrue(reset.run().isFailure)
        assertTrue(File(state, "profiles").exists())

        // An expired lock no longer blocks.
        store.update { it.copy(lock = LockPolicy.UntilTime(1L)) }
        assertTrue(reset.run().isSuccess)
        assertFalse(state.exists())
        assertFalse(settings.current().onboardingDone)
        scope.cancel()
    }

    @Test
    fun anUnreadableFileIsKeptAsideAndAFailedWriteLeavesTheSessionAsStored() = runBlocking {
        val state = tmp.newFolder("state")
        File(state, "session.json").writeText("{ not json")
        val store = sessions(state)
        assertEquals(Session(), store.current())
        store.update { it.copy(enabled = true) }
        assertEquals("{ not json", File(state, "session.json.bad").readText())
        // The file's place turns into a folder, so the next write fails.
        File(state, "session.json").run { delete(); mkdir() }
        store.update { it.copy(level = 2) }
        assertEquals(Session(enabled = true), store.current())
    }
}
