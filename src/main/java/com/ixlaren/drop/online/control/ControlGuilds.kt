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

    /** The same servers with all they carry (icon, members, tier), for the Discord page. */
    val servers = MutableStateFlow<List<ControlGuild>>(emptyList())

    /** One load at a time. */
    private val lock = Mutex()

    suspend fun load() = lock.withLock {
        val token = store.state.first().token
        val r = api.get("/control/discord/guilds", token)
        val body = r.body
        state.value = if (!r.ok || body == null) {
            GuildsState.Unavailable
        } else {
            servers.value = (body["guilds"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonObject)?.let(ControlGuild::parse) }
            val guilds = servers.value.map { GuildOption(it.guildId, it.name) }
            GuildsState.Loaded(guilds, bool("linked", body) == true)
        }
    }
}
