/*
 * Fetches the device's Discord settings from the server and publishes them through a StateFlow.
 * The flow holds Loading until load() finishes, then becomes Unavailable on a failed response or
 * empty body, or Loaded with defaults filled in for missing fields. load uses the first token the
 * store emits.
 */
package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.OnlineStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** The device-side Discord settings, from `/control/discord`. */
class ControlDiscord(
    val api: DropApi,
    val store: OnlineStore,
) {
    val state = MutableStateFlow<DiscordState>(DiscordState.Loading)

    suspend fun load() {
        // first() suspends until the store emits a state.
        val token = store.state.first().token
        val r = api.get("/control/discord", token)
        val o = r.body
        state.value = if (!r.ok || o == null) {
            DiscordState.Unavailable
        } else {
            // A bot is set only when "bot" is an object with a guild_id; a missing name becomes
            // "".
            val bot = (o["bot"] as? JsonObject)?.let { b ->
                string("guild_id", b)?.let { DiscordBot(it, string("name", b) ?: "") }
            }
            // An unknown mode falls back to "never", and a missing or non-boolean flag counts as
            // false.
            DiscordState.Loaded(
                DiscordSettings(
                    mode = string("mode", o)?.takeIf { it in DiscordSettings.MODES } ?: "never",
                    commands = DiscordCommands.parse(o["commands"]) ?: DiscordCommands.DEFAULT,
                    consent = string("consent", o) ?: "",
                    announceText = string("announce_text", o) ?: "",
                    dm = bool("dm", o) == true,
                    bot = bot,
                    botAvailable = bool("bot_available", o) == true,
                    supporter = bool("supporter", o) == true,
                ),
            )
        }
    }
}

/**
 * String primitives are rejected, so "true" in quotes yields null rather than true.
 */
fun JsonObject.bool(key: String): Boolean? = (get(key) as? JsonPrimitive)?.takeIf { it.isString.not() }?.booleanOrNull

fun bool(key: String, o: JsonObject): Boolean? = o.bool(key)
