/*
 * Adds a click handler that refreshes the link once when flagged and launches click work only for
 * accepted ids, plus a passthrough reply.
 */
package com.ixlaren.drop

import com.ixlaren.drop.online.PuppyClickerLink
import com.ixlaren.drop.online.RemoteResponder
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

fun PuppyClickerLink.click(shareId: String, sessionId: String, seq: Long) {
    if (this.refreshOnClick) {
        // The flag is cleared before refreshing, so only one click triggers a refresh.
        this.refreshOnClick = false
        this.refreshLink()
    }
    if (this.acceptClickId(shareId)) {
        this.scope.launch { this@click.clickLinkCoroutine(shareId, sessionId, seq) }
    }
}

suspend fun RemoteResponder.respondTo(clickId: String, sessionId: JsonObject) =
    this.respond(clickId, sessionId)
