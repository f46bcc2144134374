/*
 * Runs navigation clicks on a nullable DropAppActions. They open the rule or sequence editor,
 * switch the main screen, show overlays or the level sheet, or stop all effects through
 * DropService. Most branches assert app with !!, so they throw if app is null, while branches 5
 * and 6 use a safe call and do nothing in that case.
 */
package com.ixlaren.drop.ui.home

import android.content.Intent
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.NavScreen
import com.ixlaren.drop.ui.Overlay

/**
 * Click handler that drives app navigation through [app]; [classId]
 * selects the action.
 */
class HomeScreenNavAction(
    private val app: DropAppActions?,
    private val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> app!!.openRuleEditor(null, null)
            1 -> {
                val screen = NavScreen.Friends
                val actions = app!!
                // Clears any open overlay first so the chosen screen shows without one above it.
                actions.overlay = null
                actions.screen = screen
            }
            2 -> {
                val screen = NavScreen.Market
                val actions = app!!
                actions.overlay = null
                actions.screen = screen
            }
            3 -> app!!.openRuleEditor(null, null)
            4 -> app!!.overlay = Overlay.SequenceEdit(null)
            5 -> app?.overlay = Overlay.Support
            6 -> app?.overlay = Overlay.Profiles
            7 -> app!!.levelSheet = true
            8 -> {
                // Needs a non-null app to reach the context that sends the stop intent to
                // DropService.
                val context = app!!.context
                context.startService(
                    Intent(context, DropService::class.java)
                        .setAction("com.ixlaren.drop.action.STOP_ALL_EFFECTS")
                )
            }
            else -> app!!.levelSheet = true
        }
    }
}
