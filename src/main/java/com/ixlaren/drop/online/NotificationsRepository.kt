package com.ixlaren.drop.online

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The account's notifications inbox: the unread count (badge), the sheet's list, and sending a
 * notification for the `send_notification` verb. Opening the sheet marks everything read.
 */
class NotificationsRepository(
    val scope: CoroutineScope,
    private val api: DropApi,
    private val store: OnlineStore,
    private val onUnread: (Int) -> Unit,
) {
    data class Item(val id: Long, val title: String, val body: String, val createdAt: Long)

    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()

    val _sheetOpen = MutableStateFlow(false)
    val sheetOpen: StateFlow<Boolean> = _sheetOpen.asStateFlow()

    /** Null until the sheet's first load lands. */
    private val _items = MutableStateFlow<List<Item>?>(null)
    val items: StateFlow<List<Item>?> = _items.asStateFlow()

    /** Items newer than this were unread when the sheet opened. */
    private val _lastSeenId = MutableStateFlow(0L)
    val lastSeenId: StateFlow<Long> = _lastSeenId.asStateFlow()

    private suspend fun token(): String? = store.state.first().token.ifEmpty { null }

    /** Re-reads the unread count, e.g. when the socket says something arrived. */
    fun setUnread() {
        scope.launch { refreshUnread() }
    }

    /** Keeps the badge current while signed in. */
    suspend fun poll() {
        while (true) {
            refreshUnread()
            delay(60_000)
        }
    }

    suspend fun refreshUnread() {
        val t = token() ?: return
        val r = api.get("/notifications/unread", t)
        if (!r.ok) return
        val n = (r.b["unread"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0
        _unread.value = n
        onUnread(n)
    }

    /** Opens the sheet, loads the list and marks it read. */
    fun open() {
        _sheetOpen.value = true
        scope.launch {
            val t = token() ?: return@launch run { _items.value = emptyList() }
            val r = api.get("/notifications", t)
            if (!r.ok) return@launch
            _lastSeenId.value = (r.b["last_seen_id"] as? JsonPrimitive)?.longOrNull ?: 0L
            val list = r.b.arr("items").mapNotNull {
                val id = (it["id"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
                Item(id, it.str("title"), it.str("body"), (it["created_at"] as? JsonPrimitive)?.longOrNull ?: 0L)
            }
            _items.value = list
            val top = list.maxOfOrNull { it.id } ?: return@launch
            if (api.post("/notifications/seen", JsonObject(mapOf("last_seen_id" to JsonPrimitive(top))), t).ok) {
                _unread.value = 0
                onUnread(0)
            }
        }
    }

    /** Sends [text] to [destination]; null when sent, else the reason. */
    suspend fun send(destination: String, text: String): String? {
        val t = token() ?: return "sign in first"
        val body = JsonObject(mapOf("destination" to JsonPrimitive(destination), "text" to JsonPrimitive(text)))
        val r = api.post("/notifications/send", body, t)
        return if (r.ok) null else accountReason(r.status, r.error, r.message, retryAfterOf(r.body))
    }
}
