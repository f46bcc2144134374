package com.ixlaren.drop.online

import com.ixlaren.drop.online.DropApi.ApiResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.util.LinkedHashMap

/**
 * Entitlement and integration calls against [DropApi], each answered with an [OnlineResult]; the
 * last entitlements read stand in [state].
 */
class EntitlementsRepository(
    private val api: DropApi,
    private val store: OnlineStore,
) {
    val _state = MutableStateFlow<Entitlements?>(null)
    val state: StateFlow<Entitlements?> = _state.asStateFlow()

    /** The token from the current online state. */
    suspend fun token(): String? = store.state.first().token

    /** Sends a creator application with the pitch cut to 1000 characters. */
    suspend fun applyForCreator(pitch: String): OnlineResult<Unit> {
        val fields = LinkedHashMap<String, JsonElement>()
        // A 1500-character pitch sends only its first 1000; shorter pitches go as they are.
        fields.put("pitch", JsonPrimitive(pitch.take(1000)))
        val apiResponse = api.post("/creator/apply", JsonObject(fields), token())
        return if (apiResponse.ok) {
            OnlineResult.Ok(Unit)
        } else {
            val status = apiResponse.status
            // A 429 gets a fixed once-a-day reason instead of the one err builds from the
            // response.
            if (status == 429) {
                OnlineResult.Err(status, apiResponse.error, "you can apply once a day", null)
            } else {
                err(apiResponse)
            }
        }
    }

    /** Drops the Discord link, then loads the entitlements again. */
    suspend fun discordDisconnect(): OnlineResult<Unit> {
        val delete =
            api.delete("/integrations/discord", token())
        return if (delete.ok) {
            // The reload's own result is dropped, so this returns Ok once the delete succeeds,
            // even if the reload fails.
            fetch()
            OnlineResult.Ok(Unit)
        } else {
            err(delete)
        }
    }

    /** Starts a Discord link and returns the address the server named. */
    suspend fun discordStart(): OnlineResult<String> {
        val post =
            api.post("/integrations/discord/start", null, token())
        if (!post.ok) {
            return err(post)
        }
        val jsonElement = post.body?.get("url")
        val jsonPrimitive = jsonElement as? JsonPrimitive
        val content = jsonPrimitive?.content
        if (content != null) {
            // The prefix check is case-sensitive, so a link starting "HTTP" is refused. A missing
            // or non-string url is refused by the next check with the same reason.
            if (!content.startsWith("http", false)) {
                return OnlineResult.Err(post.status, null, "the server named no Discord link", null)
            }
        }
        if (content == null) {
            return OnlineResult.Err(post.status, null, "the server named no Discord link", null)
        }
        return OnlineResult.Ok(content)
    }

    /** Loads the entitlements. */
    suspend fun fetch(): OnlineResult<Entitlements> {
        return read(api.get("/entitlements", token()))
    }

    /**
     * Folds an entitlements response into the shared state and the saved flags, and
     * returns what the caller sees.
     */
    suspend fun read(apiResponse: ApiResponse): OnlineResult<Entitlements> {
        if (!apiResponse.ok) {
            return err(apiResponse)
        }
        // Only a successful response reaches here, so a failed call leaves the shared state and
        // saved flags untouched.
        val parseEntitlements =
            parseEntitlements(apiResponse.body)
        _state.value = parseEntitlements
        store.setPremium(parseEntitlements.premium)
        store.setDiscordVerified(parseEntitlements.discord.verified)
        return OnlineResult.Ok(parseEntitlements)
    }

    /** Asks the server to refresh the entitlements. */
    suspend fun refresh(): OnlineResult<Entitlements> {
        return read(api.post("/entitlements/refresh", null, token()))
    }

    /** Sets the supporter override on the server. */
    suspend fun setSupporterOverride(enabled: Boolean): OnlineResult<Entitlements> {
        val fields = LinkedHashMap<String, JsonElement>()
        fields.put("enabled", JsonPrimitive(enabled))
        return read(
            api.post(
                "/entitlements/override",
                JsonObject(fields),
                token()
            )
        )
    }

    /** Starts an itch.io link and returns the address to open. */
    suspend fun itchStart(): OnlineResult<ItchStart> {
        val post =
            api.post("/integrations/itch/start", null, token())
        if (!post.ok) {
            return err(post)
        }
        val body = post.body
        var itchUrl: String? = text("url", body)
        // A url that fails isItchUrl counts as absent, giving the same error as no url at all.
        if (!isItchUrl(itchUrl!!)) {
            itchUrl = null
        }
        val start: ItchStart? = if (itchUrl != null) {
            val jsonElement = body?.get("now")
            val jsonPrimitive = jsonElement as? JsonPrimitive
            val now = jsonPrimitive?.longOrNull
            // Both a valid url and a numeric "now" are required; either one missing turns a
            // successful call into an Err.
            if (now != null) {
                ItchStart(url = itchUrl, now = now, pairing = text("pairing", body))
            } else {
                null
            }
        } else {
            null
        }
        return if (start == null) {
            OnlineResult.Err(post.status, null, "the server named no itch.io link", null)
        } else {
            OnlineResult.Ok(start)
        }
    }

    /** Removes the itch.io link. */
    suspend fun itchUnlink(): OnlineResult<Entitlements> {
        return read(api.delete("/integrations/itch", token()))
    }

    /** Builds the failure for a response that was not ok, with the reason a reader is shown. */
    fun err(apiResponse: ApiResponse): OnlineResult.Err {
        // The retry-after value is read once and used both in the reason text and as
        // retryAfterSeconds.
        val retryAfterOf =
            retryAfterOf(apiResponse.body)
        return OnlineResult.Err(
            apiResponse.status,
            apiResponse.error,
            accountReason(
                apiResponse.status,
                apiResponse.error,
                apiResponse.message,
                retryAfterOf
            ),
            retryAfterOf
        )
    }
}
