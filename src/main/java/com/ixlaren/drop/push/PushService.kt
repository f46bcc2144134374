package com.ixlaren.drop.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.ixlaren.drop.AppGraph
import kotlinx.coroutines.launch

/** firebase-messaging's service: a new token is registered with the backend. */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val tokens = AppGraph.pushTokens
        tokens.scope.launch { tokens.register(token) }
    }
}
