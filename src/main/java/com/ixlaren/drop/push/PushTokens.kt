package com.ixlaren.drop.push

import com.google.firebase.messaging.FirebaseMessaging
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.OnlineStore
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * This device's push token on the backend: kept on the client this device registered
 * (`PATCH /clients/{client_id}` with `push_token`), cleared again before sign-out.
 */
class PushTokens(
    val scope: CoroutineScope,
    private val api: DropApi,
    private val store: OnlineStore,
) {
    /** Registers [token], or the token firebase-messaging holds now; needs a session and a client id. */
    suspend fun register(token: String? = null) {
        val push = token ?: suspendCancellableCoroutine { c ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { c.resume(if (it.isSuccessful) it.result else null) }
        } ?: return
        val s = store.current()
        if (!s.signedIn || s.clientId.isEmpty()) return
        api.call("PATCH", "/clients/${s.clientId}", JsonObject(mapOf("push_token" to JsonPrimitive(push))), s.token)
    }

    /** Clears this client's push token with the session [token], before that session ends. */
    suspend fun unregister(token: String) {
        val clientId = store.current().clientId.takeIf { it.isNotEmpty() } ?: return
        api.call("PATCH", "/clients/$clientId", JsonObject(mapOf("push_token" to JsonNull)), token)
    }
}
