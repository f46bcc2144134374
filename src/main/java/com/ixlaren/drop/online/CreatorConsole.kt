package com.ixlaren.drop.online

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.market.MarketResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Creator Sync, the creator side: the creator's shares with their listeners, and the console of
 * one share (who listens, its triggers) from which the creator fires, stops, clears and messages.
 */
class CreatorConsole(val scope: CoroutineScope, val api: DropApi, val store: OnlineStore) {
    data class PageUi(
        val listingId: String? = null,
        val body: ConsoleBody? = null,
        val sending: Boolean = false,
        val firing: Boolean = false,
    )

    data class CreationsUi(
        val sort: CreationsSort = CreationsSort.Recent,
        val items: List<Creation> = emptyList(),
        val loading: Boolean = false,
    ) {
        val sorted: List<Creation>
            get() = when (sort) {
                CreationsSort.Recent -> items.sortedByDescending { it.listing.updatedAt }
                CreationsSort.Listeners -> items.sortedByDescending { it.listeners }
                CreationsSort.Triggers -> items.sortedByDescending { it.triggers }
            }
    }

    val _page = MutableStateFlow(PageUi())
    val page: StateFlow<PageUi> = _page.asStateFlow()
    val _creations = MutableStateFlow(CreationsUi())
    val creations: StateFlow<CreationsUi> = _creations.asStateFlow()
    val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** Clears the page's firing mark a moment after a fire. */
    var holdJob: Job? = null

    suspend fun token(): String? = store.current().token.takeIf { it.isNotEmpty() }

    fun signInFirst() {
        _messages.tryEmit("Sign in to use Creator Sync.")
        _page.update { it.copy(sending = false, firing = false) }
    }

    fun fail(response: DropApi.ApiResponse) {
        _messages.tryEmit(CreatorConsoleModelsKt.creatorConsoleError(response.status, response.error, response.message))
        _page.update { it.copy(sending = false, firing = false) }
    }

    suspend fun holdFiring() {
        delay(1_500)
        _page.update { it.copy(firing = false) }
    }

    /** The creator's Creator Sync shares, each with its listeners and triggers. */
    suspend fun loadCreations() {
        _creations.update { it.copy(loading = true) }
        val mine = MarketRepository(api, store, AppGraph.profileRepository).mine()
        val items = (mine as? MarketResult.Ok)?.value.orEmpty().filter { it.creatorSync }.map { listing ->
            val body = consoleBody(listing.id)
            Creation(listing, body?.listeners ?: 0, body?.manual?.size ?: 0)
        }
        if (mine is MarketResult.Err) _messages.tryEmit(mine.message)
        _creations.update { it.copy(items = items, loading = false) }
    }

    /** Opens the console of [listingId]. */
    suspend fun open(listingId: String) {
        _page.value = PageUi(listingId)
        refresh()
    }

    suspend fun refresh() {
        val listingId = _page.value.listingId ?: return
        val body = consoleBody(listingId) ?: return
        _page.update { if (it.listingId == listingId) it.copy(body = body) else it }
    }

    private suspend fun consoleBody(listingId: String): ConsoleBody? {
        val token = token() ?: return null.also { signInFirst() }
        val response = api.get("/creator/listings/$listingId/console", token)
        if (!response.ok) return null.also { fail(response) }
        return CreatorConsoleModelsKt.parseConsoleBody(response.body)
    }

    /** Picks who a fire reaches: `all`, `none`, or `set` one member [on] or off. */
    suspend fun select(mode: String, memberId: String?, on: Boolean?) {
        val listingId = _page.value.listingId ?: return
        val token = token() ?: return signInFirst()
        val body = buildJsonObject {
            put("mode", mode)
            memberId?.let { put("member_id", it) }
            on?.let { put("on", it) }
        }
        val response = api.post("/creator/listings/$listingId/select", body, token)
        if (response.ok) refresh() else fail(response)
    }

    /** POST `/market/listings/{id}/broadcast` with `{rule_id?, action}`; the reply's `sent` count is
     * reported as a message. Needs a signed-in session. */
    suspend fun command(listingId: String, action: String, ruleId: String?) {
        val body = buildJsonObject {
            ruleId?.let { put("rule_id", it) }; put("action", action)
        }
        val path = "/market/listings/$listingId/broadcast"
        val token = token()
        // Without a token no request is made; the user is asked to sign in instead.
        if (token == null) {
            signInFirst()
            return
        }
        val response = api.post(path, body, token)
        if (response.ok) {
            // A missing or non-integer `sent` counts as 0, e.g. action "clear" with sent 3 reads
            // "Cleared on 3 users", sent 1 reads "... 1 user".
            val sent = response.body?.get("sent")?.jsonPrimitive?.intOrNull ?: 0
            val people = if (sent == 1) "user" else "users"
            // Wording per action: "fire", "clear", anything else means stop.
            val what = when (action) { "fire" -> "Sent to"; "clear" -> "Cleared on"; else -> "Stopped on" }
            _messages.tryEmit("$what $sent $people")
            _page.update { it.copy(sending = false) }
        } else {
            fail(response)
        }
    }

    /** Sends [text] to the share's listeners as a banner. */
    suspend fun postMessage(listingId: String, text: String) {
        val token = token() ?: return signInFirst()
        val response = api.post("/creator/listings/$listingId/message", JsonObject(mapOf("text" to JsonPrimitive(text))), token)
        if (!response.ok) return fail(response)
        val sent = response.body?.get("reached")?.jsonPrimitive?.intOrNull ?: 0
        _messages.tryEmit("Sent to $sent ${if (sent == 1) "user" else "users"}")
    }
}
