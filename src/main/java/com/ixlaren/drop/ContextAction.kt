/*
 * Turns an integer id into one action run against a held Context. When invoked as a no-argument
 * function, each instance picks a branch by its id. Most branches open a settings screen, a web
 * page or an unlock or account flow and return Unit, while id 1 returns what ocrDictionary yields.
 * Several ids lead to the same call.
 */
package com.ixlaren.drop

import android.app.NotificationManager
import android.content.Context
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.unlock.MobileUnlock.AccountRequest

/**
 * Implements Function0 so an instance can be passed as a no-argument callback; the id is fixed at
 * construction, so one instance always runs the same branch.
 */
class ContextAction(
    @field:JvmField val boundContext: Context,
    @field:JvmField val id: Int
) : Function0<Any> {
    /**
     * Returns Any because branch 1 passes back the OCR dictionary result while the other branches
     * yield Unit.
     */
    override fun invoke(): Any {
        return when (this.id) {
            0 -> {
                val notif = context.getSystemService(NotificationManager::class.java)
                if (notif != null) try {
                    // Only notifications on the channel with id "notifications" are cancelled,
                    // each by its tag and id. Errors while reading or cancelling are swallowed,
                    // and nothing happens if the manager is null.
                    val iter = notif.activeNotifications.filter { it.notification.channelId == "notifications" }.iterator()
                    while (iter.hasNext()) {
                        val sbn = iter.next()
                        notif.cancel(sbn.tag, sbn.id)
                    }
                } catch (e: Throwable) {
                }
                Unit
            }
            1 -> {
                com.ixlaren.drop.capture.ocr.ocrDictionary(context)
            }
            2 -> {
                com.ixlaren.drop.ui.account.openUrl(context, "https://vendor.example/subcontrol/aup")
                Unit
            }
            3 -> {
                // Ids 3, 4 and 5 all show the same unlock screen.
                com.ixlaren.drop.unlock.MobileUnlock.show(context)
                Unit
            }
            4 -> {
                com.ixlaren.drop.unlock.MobileUnlock.show(context)
                Unit
            }
            5 -> {
                com.ixlaren.drop.unlock.MobileUnlock.show(context)
                Unit
            }
            6 -> {
                // Opens the overlay permission screen for this package; unlike id 12, a failure to
                // start it is not caught and leaves invoke.
                val intent = android.content.Intent(
                    "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    android.net.Uri.parse("package:" + context.packageName)
                )
                context.startActivity(intent)
                Unit
            }
            7 -> {
                // Ids 7, 19 and 21 open the same account page, and ids 8, 20 and 22 start the
                // purchase flow.
                com.ixlaren.drop.unlock.MobileUnlock.openInBrowser(context, "https://account.vendor.example/apps/drop")
                Unit
            }
            8 -> {
                com.ixlaren.drop.unlock.MobileUnlock.buy(context)
                Unit
            }
            9 -> {
                com.ixlaren.drop.ui.account.openUrl(context, "https://vendor.example/subcontrol/aup")
                Unit
            }
            10 -> {
                // Sends DropService the LEVEL_DELTA action with an Int extra level_delta of -1.
                val intent = android.content.Intent(context, DropService::class.java)
                    .setAction("com.ixlaren.drop.action.LEVEL_DELTA")
                    .putExtra("level_delta", -1)
                context.startService(intent)
                Unit
            }
            11 -> {
                val intent1 = android.content.Intent(
                    "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                    android.net.Uri.parse("package:" + context.packageName)
                )
                // First tries the per-package battery optimization request; if starting it throws,
                // falls back to the general battery optimization settings, and a failure there is
                // ignored too.
                if (runCatching { context.startActivity(intent1) }.isFailure) {
                    try {
                        context.startActivity(
                            android.content.Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
                        )
                    } catch (e: Throwable) {
                    }
                }
                Unit
            }
            12 -> {
                val intent = android.content.Intent(
                    "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    android.net.Uri.parse("package:" + context.packageName)
                )
                // Same overlay screen as id 6, but a failure to start it is swallowed.
                try {
                    context.startActivity(intent)
                } catch (e: Throwable) {
                }
                Unit
            }
            13 -> {
                com.ixlaren.drop.ui.settings.openSite(context, "https://discord.gg/example")
                Unit
            }
            14 -> {
                // Uses a plain VIEW intent instead of a helper, and an exception from
                // startActivity is not caught.
                val intent = android.content.Intent(
                    "android.intent.action.VIEW",
                    android.net.Uri.parse("https://chaster.app/developers")
                )
                context.startActivity(intent)
                Unit
            }
            15 -> {
                com.ixlaren.drop.ui.support.openSite(context, "https://vendor.example/drop")
                Unit
            }
            16 -> {
                com.ixlaren.drop.ui.support.openSite(context, "https://account.vendor.example/apps/drop")
                Unit
            }
            17 -> {
                com.ixlaren.drop.ui.support.openSite(context, "https://account.vendor.example/apps/drop")
                Unit
            }
            18 -> {
                com.ixlaren.drop.ui.support.openSite(context, "https://discord.gg/example")
                Unit
            }
            19 -> {
                com.ixlaren.drop.unlock.MobileUnlock.openInBrowser(context, "https://account.vendor.example/apps/drop")
                Unit
            }
            20 -> {
                com.ixlaren.drop.unlock.MobileUnlock.buy(context)
                Unit
            }
            21 -> {
                com.ixlaren.drop.unlock.MobileUnlock.openInBrowser(context, "https://account.vendor.example/apps/drop")
                Unit
            }
            22 -> {
                com.ixlaren.drop.unlock.MobileUnlock.buy(context)
                Unit
            }
            23 -> {
                // The sign-in request is set before openApp, so it is already in place when the
                // app comes up.
                com.ixlaren.drop.unlock.MobileUnlock._accountRequest.value = AccountRequest.SignIn
                com.ixlaren.drop.unlock.MobileUnlock.openApp(context)
                Unit
            }
            else -> {
                // Any id outside 0 to 23, including negatives, just opens the app.
                com.ixlaren.drop.unlock.MobileUnlock.openApp(context)
                Unit
            }
        }
    }

    /**
     * Lets the branches say context while the public field keeps the name boundContext.
     */
    private val context: Context get() = boundContext
}
