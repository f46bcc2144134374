package com.ixlaren.drop.update

import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.stubs.UpdateManifestStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update check against the stand-in manifest; the app is 1.0.0 (manifest versionName). */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val stub = UpdateManifestStub("1.2", mapOf("windows" to "https://dl.example/win", "android" to "https://dl.example/drop.apk"))
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    init { System.setProperty("drop.update.url", stub.url) }

    @After
    fun close() {
        stub.close()
        System.clearProperty("drop.update.url")
    }

    @Test
    fun newerAndroidBuildIsOfferedOthersAreNot() {
        // DropApplication's keeper checks once at start; let it land first so it can't overwrite
        // the checks below.
        val end = System.currentTimeMillis() + 30_000
        while (UpdateChecker.fetchedAt == null && System.currentTimeMillis() < end) Thread.sleep(20)
        runBlocking { UpdateChecker.refresh(app) }
        assertEquals(UpdateChecker.UpdateInfo("1.2", "https://dl.example/drop.apk"), UpdateChecker.available.value)
        assertNotNull(UpdateChecker.fetchedAt)

        // Missing parts count as 0: 1.0 is not newer than 1.0.0.
        stub.version = "1.0"
        runBlocking { UpdateChecker.refresh(app) }
        assertNull(UpdateChecker.available.value)

        // Newer, but no Android build listed.
        stub.version = "2.0"
        stub.builds = mapOf("windows" to "https://dl.example/win")
        runBlocking { UpdateChecker.refresh(app) }
        assertNull(UpdateChecker.available.value)

        // An unreachable manifest offers nothing.
        stub.close()
        runBlocking { UpdateChecker.refresh(app) }
        assertNull(UpdateChecker.available.value)
    }
}
