package com.ixlaren.drop.online.control

import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.OnlineStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** The Discord servers the account can share control in, from `/control/discord/guilds`. */
class ControlGuilds(
    val api: DropApi,
    val store: OnlineStore,
) {
    val state = MutableStateFlow<GuildsState>(GuildsState.Loading)

    /** One load at a time. */
    private val lock = Mutex()

    suspend fun load() = lock.withLock {
        val token = store.state.first().token
        val r = api.get("/control/discord/guilds", token)
        val body = r.body
        state.value = if (!r.ok || body == null) {
            GuildsState.Unavailable
        } else {
            val guilds = (body["guilds"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonObject)?.let(ControlGuild::parse) }
                .map { GuildOption(it.guildId, it.name) }
            GuildsState.Loaded(guilds, bool("linked", body) == true)
        }
    }
}
