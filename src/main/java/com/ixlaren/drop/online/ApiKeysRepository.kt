/*
 * Keeps one state flow of API keys for the signed-in account. refresh reads the list and the cap
 * from GET /keys. create and revoke launch on the given scope, send a POST or DELETE, and on
 * success launch refresh to reload the list. Every call first reads the token from the store and
 * does nothing when it is empty. Failures are written to State.error as text from accountReason.
 */
package com.ixlaren.drop.online

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * api keys. key material is handed back exactly once (on create) and
 * only held in [State.created]; the list carries non-secret metadata
 * (id, label, createdAt, lastUsedAt, exceptSenders). the cap of active keys is checked
 * before posting.
 */
class ApiKeysRepository(
    private val store: OnlineStore,
    private val api: DropApi,
    private val scope: CoroutineScope,
) {

    data class Key(
        val id: String,
        val label: String,
        val createdAt: Long,
        val lastUsedAt: Long?,
        val revoked: Boolean,
        /** The senders this key may not fire for. */
        val exceptSenders: List<Sender> = emptyList(),
    )

    data class Sender(val id: String, val displayName: String)

    data class Created(val label: String, val key: String)
    data class State(
        val keys: List<Key> = emptyList(),
        val maxActive: Int = 3,
        val loading: Boolean = false,
        val created: Created? = null,
        val error: String? = null,
    ) {
        val active: List<Key> get() = keys.filter { !it.revoked }
        /**
         * Only unrevoked keys count toward the cap: with maxActive 3 and five keys of which two
         * are revoked, active has 3 entries and atCap is true.
         */
        val atCap: Boolean get() = active.size >= maxActive
    }

    /**
     * the refusal in words, as the account calls word theirs (the server's message for a code
     * they don't name).
     */
    private fun message(response: DropApi.ApiResponse): String =
        accountReason(response.status, response.error, response.message, retryAfterOf(response.body))

    /**
     * Every update copies the current value, so fields a step doesn't name keep their last value;
     * for example, created survives later refreshes.
     */
    val stateFlow = MutableStateFlow(State())
    val state: StateFlow<State> = stateFlow.asStateFlow()

    /** GET /keys: the list and the cap. */
    suspend fun refresh() {
        val token = store.state.first().token
        // An empty token means no one is signed in, so it returns without touching state.
        if (token.isEmpty()) return
        val response = api.call("GET", "/keys", null, token)
        val body = response.body
        // A failed status or a missing body keeps the old key list and only sets error.
        if (!response.ok || body == null) {
            stateFlow.value = stateFlow.value.copy(loading = false, error = message(response))
            return
        }
        // Entries that aren't objects or lack an id are dropped. A missing label becomes empty, a
        // missing or non-numeric created_at becomes 0, and revoked is true only when the field
        // reads exactly "true".
        val keys = (body["keys"] as? JsonArray).orEmpty().mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            Key(
                id = ApiKeysRepositoryKt.stringOrNull(o["id"]) ?: return@mapNotNull null,
                label = ApiKeysRepositoryKt.stringOrNull(o["label"]).orEmpty(),
                createdAt = ApiKeysRepositoryKt.stringOrNull(o["created_at"])?.toLongOrNull() ?: 0L,
                lastUsedAt = ApiKeysRepositoryKt.stringOrNull(o["last_used_at"])?.toLongOrNull(),
                revoked = ApiKeysRepositoryKt.stringOrNull(o["revoked"]) == "true",
                exceptSenders = (o["except_senders"] as? JsonArray).orEmpty().mapNotNull { e ->
                    val sender = e as? JsonObject ?: return@mapNotNull null
                    val id = ApiKeysRepositoryKt.stringOrNull(sender["id"]) ?: return@mapNotNull null
                    // A sender without display_name shows its id instead.
                    Sender(id, ApiKeysRepositoryKt.stringOrNull(sender["display_name"]) ?: id)
                },
            )
        }
        // Keeps the current cap (3 until the server sends one) when max_active is absent or not an
        // integer.
        val maxActive = ApiKeysRepositoryKt.stringOrNull(body["max_active"])?.toIntOrNull() ?: stateFlow.value.maxActive
        stateFlow.value = stateFlow.value.copy(keys = keys, maxActive = maxActive, loading = false, error = null)
    }

    fun create(name: String) {
        scope.launch {
            val token = store.state.first().token
            if (token.isEmpty()) return@launch
            if (name.isEmpty()) {
                stateFlow.value = stateFlow.value.copy(error = "name the key first")
                return@launch
            }
            // Runs before any network call and uses the list from the latest refresh, so it is
            // only as current as that list.
            if (stateFlow.value.atCap) {
                stateFlow.value = stateFlow.value.copy(error = "you can have ${stateFlow.value.maxActive} keys, revoke one first")
                return@launch
            }
            stateFlow.value = stateFlow.value.copy(loading = true, error = null)
            val response = api.call("POST", "/keys", JsonObject(mapOf("label" to JsonPrimitive(name))), token)
            val key = response.body?.get("key")?.jsonPrimitive?.content
            // Success needs both an ok status and a non-empty key string; an ok reply without a
            // key falls to the error branch.
            if (response.ok && !key.isNullOrEmpty()) {
                stateFlow.value = stateFlow.value.copy(loading = false, created = Created(name, key))
                // reload the list so the new key shows up
                scope.launch { refresh() }
            } else {
                stateFlow.value = stateFlow.value.copy(loading = false, error = message(response))
            }
        }
    }

    fun revoke(id: String) {
        scope.launch {
            val token = store.state.first().token
            if (token.isEmpty()) return@launch
            stateFlow.value = stateFlow.value.copy(loading = true, error = null)
            val response = api.call("DELETE", "/keys/$id", null, token)
            if (response.ok) {
                // Nothing is removed locally: the key shows as revoked only after refresh reloads
                // the list, which also clears loading.
                scope.launch { refresh() }
            } else {
                stateFlow.value = stateFlow.value.copy(loading = false, error = message(response))
            }
        }
    }
}
