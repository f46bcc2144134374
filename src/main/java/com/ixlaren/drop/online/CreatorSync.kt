package com.ixlaren.drop.online

import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.engine.EngineRuntime
import com.ixlaren.drop.core.service.EngineGateway
import com.ixlaren.drop.core.service.FireLog
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.data.SessionRepositoryImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Creator Sync, the follower side: while creator broadcasts are on, subscribes the client socket to
 * the listings this device installed, and runs a creator's fire, stop and clear on the local session
 * when the active profile came from that listing (a creator's message is kept in [message]).
 */
class CreatorSync(
    val scope: CoroutineScope,
    private val store: OnlineStore,
    private val profiles: ProfileRepositoryImpl,
    private val sessions: SessionRepositoryImpl,
    private val remote: RemoteClient,
) {
    var friendsChangedListener: (() -> Unit)? = null

    /** Clears what others started on this device along with a creator's clear. */
    var stopAllExtras: (() -> Unit)? = null

    /** Told of each creator fire run here: the creator's name and the rule's. */
    var onCreatorFire: ((String, String) -> Unit)? = null

    /** The last message a creator sent to the share the active profile came from: their name and the text. */
    val message = MutableStateFlow<Pair<String, String>?>(null)

    /** Keeps the socket's subscription frame in step with the opt-in and the installed listings. */
    suspend fun sync() {
        combine(store.state, profiles.profilesMeta) { state, metas ->
            if (!state.signedIn || !state.creatorBroadcasts) {
                emptyList()
            } else {
                metas.mapNotNull { it.market?.listingId?.takeIf(String::isNotEmpty) }.distinct().sorted()
            }
        }.distinctUntilChanged().collect { ids ->
            val frame = JsonObject(
                mapOf("type" to JsonPrimitive("creator_subscribe"), "listings" to JsonArray(ids.map(::JsonPrimitive))),
            )
            remote.setSubscriptions(frame.toString())
        }
    }

    /** A creator frame off the socket. */
    fun handle(type: String, frame: JsonObject) {
        if (type == "friends_changed") {
            friendsChangedListener?.invoke()
            return
        }
        scope.launch { run(type, frame) }
    }

    private suspend fun run(type: String, frame: JsonObject) {
        if (!store.current().creatorBroadcasts) return
        val listingId = frame.str("listing_id")
        val activeId = profiles.activeProfileId.first()
        val active = profiles.profilesMeta.first().firstOrNull { it.id == activeId }
        if (listingId.isEmpty() || active?.market?.listingId != listingId) return
        // A message needs no running session.
        if (type == "creator_message") {
            message.value = frame.str("creator") to frame.str("text")
            return
        }
        val runtime = EngineGateway.runtime ?: return
        if (!sessions.current().enabled) return
        val ruleId = frame.str("rule_id")
        val creator = frame.str("creator")
        when (type) {
            "creator_fire" -> {
                val rule = profiles.current().manualEffects.firstOrNull { it.id == ruleId } ?: return
                runtime.commands.trySend(EngineRuntime.Command.OwnedEvent(EngineEvent.Manual(ruleId), "creator:$listingId"))
                FireLog.record(ruleId, rule.name, FireLog.Source.Creator(creator))
                onCreatorFire?.invoke(creator, rule.name ?: ruleId)
            }
            "creator_stop" -> runtime.stopRule(ruleId)
            "creator_clear" -> {
                runtime.commands.trySend(EngineRuntime.Command.StopAllEffects)
                stopAllExtras?.invoke()
            }
        }
    }
}
