/*
 * Turns notification actions from the engine into sends through the notifications repository, one
 * per recipient, with no settings toggle and no per-session state to clear.
 */
package com.ixlaren.drop.integrations

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.online.NotificationsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends phone notifications for the `send_notification` verb.
 */
class NotifyIntegration(
    private val scope: CoroutineScope,
    private val notifications: NotificationsRepository,
) : OutputIntegration {
    override val id = "notify"
    override val ownedDoVerbs = setOf("send_notification")

    /** The notifier is always available—it carries no settings toggle. */
    override fun isEnabled(settings: SettingsRepository.Settings): Boolean = true

    override suspend fun onAction(action: EngineAction) {
        if (action !is EngineAction.SendNotification) return
        // The sends run in a coroutine launched on the injected scope, so onAction returns at
        // once; inside it, each recipient in action.to gets one send, in list order.
        scope.launch { action.to.forEach { notifications.send(it, action.text) } }
    }

    override fun onSessionStopped() {}
}
