package com.ixlaren.drop.ui.settings

import android.app.Application
import android.content.pm.ActivityInfo
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PermissionRowsTest {
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName; exported = true },
            )
        }
    }).around(compose)

    @Test
    fun missingPermissionsOfferAllowAndItOpensTheirSystemPages() {
        ShadowSettings.setCanDrawOverlays(false)
        compose.setContent {
            val context = LocalContext.current
            val perms = rememberPermissionState(0)
            Column {
                PermissionRow("Overlay", "Draws the effects over other apps.", perms.overlay) { openOverlaySettings(context) }
                PermissionRow("Battery", "Exempts the app from doze so detection keeps running.", perms.batteryUnrestricted) { requestIgnoreBatteryOptimizations(context) }
            }
        }
        val allow = compose.onAllNodesWithText("Allow")
        allow.assertCountEquals(2)
        allow[0].performClick()
        val overlay = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:${app.packageName}", overlay.dataString)
        allow[1].performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun grantedPermissionsShowNoAllow() {
        ShadowSettings.setCanDrawOverlays(true)
        compose.setContent {
            val perms = rememberPermissionState(0)
            PermissionRow("Overlay", "Draws the effects over other apps.", perms.overlay) {}
        }
        compose.onAllNodesWithText("Allow").assertCountEquals(0)
    }
}
