package com.ixlaren.drop.ui.support

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.freshGraph
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The support screen signed out: the perks, the supporter page and the help site. */
@RunWith(RobolectricTestRunner::class)
class SupportScreenTest {
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName; exported = true },
            )
            freshGraph()
        }
    }).around(compose)

    @Test
    fun signedOutItOffersTheSupporterPageAndHelp() {
        compose.setContent { SupportScreen {} }
        compose.onNodeWithText("not signed in").assertExists()
        compose.onNodeWithText("Trigger and clear effects by saying mantras or words").assertExists()
        compose.onNodeWithText("Become a supporter").performScrollTo().performClick()
        val site = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://support.example/supporter", site.dataString)
        compose.onNodeWithText("support.example/help").performScrollTo().performClick()
        assertEquals("https://support.example/help", shadowOf(app).nextStartedActivity.dataString)
    }
}
