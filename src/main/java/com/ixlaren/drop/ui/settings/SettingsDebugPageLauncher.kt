/*
 * Dispatches to one settings page composable chosen by classId, forwarding the held model, the
 * settings snapshot and the Composer given to invoke. Every branch sets bit 0 of the held changed
 * value and passes the result through updateChangedFlags. The second invoke argument, p2, is not
 * read.
 */
package com.ixlaren.drop.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.ixlaren.drop.core.data.SettingsRepository.Settings

internal class SettingsDebugPageLauncher(
    private val model: SettingsViewModel,
    private val settings: Settings,
    private val changed: Int,
    private val classId: Int,
) : Function2<Composer, Int, Unit> {

    override fun invoke(p1: Composer, p2: Int) = when (classId) {

        0 -> {
            // `or 1` forces bit 0 on, so changed = 6 becomes 7 and changed = 7 stays 7 before
            // updateChangedFlags.
            val condition = changed or 1
            DebugPage(model, settings, p1, updateChangedFlags(condition))
        }

        1 -> {
            val condition1 = changed or 1
            AccessibilityPage(model, settings, p1, updateChangedFlags(condition1))
        }

        2 -> {
            val condition2 = changed or 1
            AudioDetectionPage(model, settings, p1, updateChangedFlags(condition2))
        }

        3 -> {
            val condition3 = changed or 1
            FacialDetectionPage(model, settings, p1, updateChangedFlags(condition3))
        }

        4 -> {
            val condition4 = changed or 1
            TextDetectionPage(model, settings, p1, updateChangedFlags(condition4))
        }

        5 -> {
            val condition5 = changed or 1
            IntifacePage(model, settings, p1, updateChangedFlags(condition5))
        }

        6 -> {
            val condition6 = changed or 1
            OpenShockPage(model, settings, p1, updateChangedFlags(condition6))
        }

        7 -> {
            val condition7 = changed or 1
            ChasterPage(model, settings, p1, updateChangedFlags(condition7))
        }

        8 -> {
            val condition8 = changed or 1
            PuppyClickerPage(model, settings, p1, updateChangedFlags(condition8))
        }

        9 -> {
            val condition9 = changed or 1
            PuppyClickerPage(model, settings, p1, updateChangedFlags(condition9))
        }

        else -> {
            // Any classId outside 0..9, including negative ids, opens ApiKeysPage.
            val condition10 = changed or 1
            ApiKeysPage(model, settings , p1 , updateChangedFlags(condition10))
        }

    }

}
