/*
 * Keeps the signed-in user's friend list and own friend code as observable state, loaded from the
 * Drop API with the token read from `store`. `refresh` fills both flows in a background coroutine
 * on `scope`. `addFriend` and the permission setters call the server and then reload the list or
 * roll the change back. Changes to `allowTrigger` and `allowDom` show up in `friends` before the
 * server answers. Every call needs a non-empty token and does nothing, or reports "sign in first",
 * without one.
 */
package com.ixlaren.drop.online

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class FriendsRepository(
    val scope: CoroutineScope,
    private val api: DropApi,
    private val store: OnlineStore,
) {

    data class Friend(
        val userId: String,
        val name: String,
        val online: Boolean,
        val allowTrigger: Boolean,
        val allowsMe: Boolean,
        val allowDom: Boolean,
        val imDom: Boolean,
        val domOffered: Boolean,
        val avatarUrl: String?,
    )

    /**
     * Replaced as a whole list on each change, so collectors of `friends` always see a complete
     * snapshot.
     */
    private val _friends = MutableStateFlow<List<Friend>>(emptyList())
    val friends: StateFlow<List<Friend>> = _friends.asStateFlow()

    /**
     * Stays empty until a `/me` call succeeds.
     */
    private val _myCode = MutableStateFlow("")
    val myCode: StateFlow<String> = _myCode.asStateFlow()

    /** The signed-in token, or null when there is none. */
    private suspend fun token(): String? = store.state.first().token.ifEmpty { null }

    /** Maps a failed response to a message for the user. */
    private fun friendError(res: DropApi.ApiResponse): String = when (res.error) {
        "friend_control_disabled" -> "they haven't allowed control"
        "rate_limited" -> "too many attempts, wait a bit"
        "offline" -> "no connection"
        "unknown_code" -> "no account has that code"
        "own_code" -> "that's your own code"
        "not_friends" -> "not friends"
        "bad_code" -> "friend code format is XXXXX-XXXXX-XXXXX"
        else -> res.message ?: "request failed (${res.status})"
    }

    fun refresh() {
        scope.launch {
            // With no token, neither the code nor the list is touched.
            val t = token() ?: return@launch
            val me = api.call("GET", "/me", token = t)
            // `/friends` is still fetched when `/me` fails, and the old code is kept in that case.
            if (me.ok) {
                _myCode.value = me.b.str("friend_code")
            }

            val res = api.call("GET", "/friends", token = t)
            if (res.ok) {
                // Presence isn't part of this response — keep the known state.
                val prev = _friends.value.associateBy { it.userId }
                _friends.value = res.b.arr("friends").map {
                    Friend(
                        userId = it.str("user_id"),
                        name = it.str("name"),
                        online = prev[it.str("user_id")]?.online == true,
                        allowTrigger = it.bool("allow_trigger"),
                        allowsMe = it.bool("allows_you"),
                        allowDom = it.bool("allow_dom"),
                        imDom = it.bool("im_dom"),
                        domOffered = it.bool("dom_offered"),
                        avatarUrl = it.str("avatar_url").ifEmpty { null },
                    )
                }
            }
        }
    }

    /** Adds a friend by their code; null when added, else the reason. The list is reloaded. */
    suspend fun addFriend(code: String): String? {
        val t = token() ?: return "sign in first"
        val res = api.call("POST", "/friends", JsonObject(mapOf("code" to JsonPrimitive(code.trim()))), t)
        if (!res.ok) return friendError(res)
        // `refresh` only launches a coroutine, so this returns before the reloaded list arrives.
        refresh()
        return null
    }

    /** Grant/revoke a friend's trigger access. Optimistic local flip, then sync. */
    fun setAllowTrigger(userId: String, allow: Boolean) {
        scope.launch {
            // Null when the friend isn't in the list, and then no rollback is done.
            val was = _friends.value.find { it.userId == userId }?.allowTrigger
            _friends.value =
                _friends.value.map { if (it.userId == userId) it.copy(allowTrigger = allow) else it }
            val t = token() ?: return@launch
            val res = api.call("PATCH", "/friends/$userId", JsonObject(mapOf("allow_trigger" to JsonPrimitive(allow))), t)
            if (!res.ok && was != null) {
                // Only `allowTrigger` is restored, so other changes made to the list during the
                // call are kept.
                _friends.update { list -> list.map { if (it.userId == userId) it.copy(allowTrigger = was) else it } }
            }
        }
    }

    /** Grant/revoke dom control. A grant also flips `allowTrigger` locally before the server call. */
    fun setAllowDom(userId: String, allow: Boolean, onDone: (String?) -> Unit) {
        scope.launch {
            // Nothing changes locally before the token check passes.
            val t = token() ?: return@launch onDone("sign in first")
            _friends.update { list ->
                list.map {
                    // A grant also forces trigger on, and a revoke leaves trigger as it was. For
                    // example, trigger=false with allow=true gives true, and allow=false keeps
                    // false.
                    if (it.userId == userId) it.copy(allowDom = allow, allowTrigger = it.allowTrigger || allow) else it
                }
            }
            val res = api.call(
                "PATCH", "/friends/$userId",
                JsonObject(mapOf("allow_dom" to JsonPrimitive(allow))), t,
            )
            // Reloads from the server whether or not the call succeeded, which replaces the local
            // change with the server's values. `onDone` may run before that reload lands.
            refresh()
            onDone(if (res.ok) null else friendError(res))
        }
    }

}
