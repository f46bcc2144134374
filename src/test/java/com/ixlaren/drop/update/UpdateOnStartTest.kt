package com.ixlaren.drop.update

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.MainActivity
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.stubs.UpdateManifestStub
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app checks the update manifest on start (DropApplication's keeper) and offers a newer build. */
@RunWith(RobolectricTestRunner::class)
class UpdateOnStartTest {
    companion object {
        private val stub = UpdateManifestStub("9.0", mapOf("android" to "https://dl.example/drop.apk"))

        // Set before the application starts, so its first check reads the stand-in manifest.
        @JvmStatic @BeforeClass
        fun url() { System.setProperty("drop.update.url", stub.url) }

        @JvmStatic @AfterClass
        fun close() {
            stub.close()
            System.clearProperty("drop.update.url")
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun settle(done: () -> Boolean) =
        compose.waitUntil(30_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); done() }

    @Test
    fun theStartCheckOffersTheNewerAndroidBuildOnTheRulesScreen() {
        freshGraph()
        runBlocking { AppGraph.settingsRepository.update { it.copy(onboardingDone = true) } }
        ActivityScenario.launch(MainActivity::class.java).use {
            settle { UpdateChecker.available.value != null }
            assertEquals(UpdateChecker.UpdateInfo("9.0", "https://dl.example/drop.apk"), UpdateChecker.available.value)
            compose.onAllNodesWithText("Rules").onFirst().performClick()
            settle { compose.onAllNodesWithText("Download update 9.0").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Download update 9.0").performClick()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "https://dl.example/drop.apk", opened.action to opened.dataString)

            // The manifest lists this build's own version: no update, no banner.
            stub.version = "1.0.0"
            runBlocking { UpdateChecker.refresh(app) }
            settle { compose.onAllNodesWithText("Download update", substring = true).fetchSemanticsNodes().isEmpty() }
        }
    }
}
