package com.ixlaren.drop.ui.settings

import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaAssetsPageTest {
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName; exported = true },
            )
        }
    }).around(compose)

    /** A registry whose picker answers at once with [picked]. */
    private fun picker(picked: List<Uri>) = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
    }

    @Test
    fun importedImageIsListedAndOtherFilesAreRefused() {
        val image = Uri.parse("content://docs.example/pick/cat.png")
        val text = Uri.parse("content://docs.example/pick/notes.txt")
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(ByteArray(2048)))
        shadowOf(app.contentResolver).registerInputStream(text, ByteArrayInputStream(byteArrayOf(1)))
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker(listOf(image, text))) {
                Column { MediaAssetsPage() }
            }
        }
        compose.onNodeWithText("No media here yet").assertExists()
        compose.onNodeWithText("Import").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("cat.png").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("2 KB").assertExists()
        // The text file is not media: its error shows and it is not copied.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("\"notes.txt\" is not an image or audio file").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(File(app.filesDir, "media/cat.png").isFile)
        assertTrue(!File(app.filesDir, "media/notes.txt").exists())
    }

    @Test
    fun deleteInAFilesMenuRemovesItFromDisk() {
        val file = File(app.filesDir, "media/old.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        compose.setContent { Column { MediaAssetsPage() } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("old.png").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("old.png").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onAllNodesWithText("Delete").onLast().performClick()
        compose.waitUntil(5_000) { !file.exists() && compose.onAllNodesWithText("No media here yet").fetchSemanticsNodes().isNotEmpty() }
    }
}
