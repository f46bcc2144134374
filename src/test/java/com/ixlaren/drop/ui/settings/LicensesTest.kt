package com.ixlaren.drop.ui.settings

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicensesTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName; exported = true },
            )
        }
    }).around(compose)

    @Test
    fun markdownBecomesBlocksWithTheOldNameReplaced() {
        val md = listOf(
            "# Third-party licences",
            "## Part 1 — **ONNX** Runtime",
            "DROP uses [ONNX Runtime](https://onnxruntime.ai) under the",
            "MIT licence (see LICENSE).",
            "",
            "- first item",
            "* second item",
            "## Part 2 — Android",
        )
        val blocks = parseLicenses(md)
        assertEquals(LicenseBlock.Heading(2, "Part 1 · ONNX Runtime"), blocks[0])
        assertEquals(LicenseBlock.Para("Sub Control uses ONNX Runtime under the MIT licence."), blocks[1])
        assertEquals(listOf(LicenseBlock.Item("first item"), LicenseBlock.Item("second item")), blocks.subList(2, 4))
        // The Android part goes right after the "Part 2" heading.
        val joined = blocks.withAndroidPart(arrayListOf(LicenseBlock.Para("AOSP")))
        assertEquals(LicenseBlock.Para("AOSP"), joined.last())
        assertEquals(LicenseBlock.Heading(2, "Part 2 · Android"), joined[joined.size - 2])
    }

    @Test
    fun licencesPageListsTheLibrariesWithTheirLicences() {
        compose.setContent { LicensesPage() }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("ONNX Runtime", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("MIT License", substring = true).assertExists()
        // The Android part, after the "Part 2" heading, further down the list.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("AndroidX", substring = true))
    }
}
