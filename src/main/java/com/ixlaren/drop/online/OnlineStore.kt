package com.ixlaren.drop.online

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate keeps one DataStore for the "online" file per process.
 */
private val Context.onlineDataStore by preferencesDataStore(name = "online")

/** Persists the bearer token, the stable person id, and phone-local broadcast settings. */
class OnlineStore(context: Context) {
    private val store = context.applicationContext.onlineDataStore
    val filesDir: File = context.applicationContext.filesDir

    data class OnlineState(
        val token: String = "",
        val clientId: String = "",
        val email: String = "",
        val creatorBroadcasts: Boolean = true,
        val puppyclickerEnabled: Boolean = false,
        /** Last-known PuppyClicker intensity. */
        val puppyclickerLevel: String = "nothing",
        /** Epoch-millis instant a timed pause runs until (null = not paused). */
        val controlPausedUntil: Long? = null,
        val puppyclickerLinked: Boolean = false,
        val puppyclickerName: String = "",
        val premium: Boolean = false,
        val username: String = "",
        val verified: Boolean = false,
        /** The avatar's public URL, or null when none is stored. */
        val avatarUrl: String? = null,
    ) {
        /**
         * An empty token means signed out. clearSession signs out by removing the token key.
         */
        val signedIn: Boolean get() = token.isNotEmpty()
    }

    /**
     * Each fallback matches the OnlineState default, so a missing key reads the same as a fresh
     * state.
     */
    val state = store.data.map { p ->
        OnlineState(
            token = p[KEY_TOKEN].orEmpty(),
            clientId = p[KEY_CLIENT_ID].orEmpty(),
            email = p[KEY_EMAIL].orEmpty(),
            creatorBroadcasts = p[KEY_CREATOR_BROADCASTS] ?: true,
            premium = p[KEY_PREMIUM] ?: false,
            username = p[KEY_USERNAME].orEmpty(),
            verified = p[KEY_VERIFIED] ?: false,
            avatarUrl = p[KEY_AVATAR_URL],
            puppyclickerEnabled = p[KEY_PUPPYCLICKER] ?: false,
            puppyclickerLevel = p[KEY_PUPPYCLICKER_LEVEL] ?: "nothing",
            controlPausedUntil = p[KEY_CONTROL_PAUSED_UNTIL],
            puppyclickerLinked = p[KEY_PUPPYCLICKER_LINKED] ?: false,
            puppyclickerName = p[KEY_PUPPYCLICKER_NAME].orEmpty(),
        )
    }

    /** The state as it stands now. */
    suspend fun current(): OnlineState = state.first()

    /** Store the session a sign-in returned. */
    suspend fun setSession(token: String, email: String) {
        store.edit {
            it[KEY_TOKEN] = token
            it[KEY_EMAIL] = email
        }
    }

    /** Mirror the Discord verification the entitlements report. */
    suspend fun setDiscordVerified(verified: Boolean) {
        store.edit { it[KEY_DISCORD_VERIFIED] = verified }
    }

    suspend fun setCreatorBroadcasts(enabled: Boolean) {
        store.edit { it[KEY_CREATOR_BROADCASTS] = enabled }
    }

    /** Remember whether the active pause should also lift at reboot. */
    suspend fun setControlPauseUntilPowerOff(untilPowerOff: Boolean) {
        // Read back through controlPauseUntilPowerOff, which reports true while this key has never
        // been set.
        store.edit {
            it[KEY_PAUSE_POWER_OFF] = untilPowerOff
        }
    }

    /** Whether the active pause (if any) should also lift at reboot. */
    val controlPauseUntilPowerOff: Flow<Boolean> =
        store.data.map { it[KEY_PAUSE_POWER_OFF] ?: true }

    /** Reads a file's bytes off the main thread. Returns null when
     *  the file is gone or unreadable. */
    suspend fun readClientFileBytes(path: String): ByteArray? =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // runCatching turns any read failure, such as a missing file or denied access, into
            // null instead of throwing.
            runCatching { File(path).readBytes() }.getOrNull()
        }

    suspend fun setPremium(premium: Boolean) {
        store.edit {
            it[KEY_PREMIUM] = premium
        }
    }

    suspend fun setVerified(verified: Boolean) {
        store.edit {
            it[KEY_VERIFIED] = verified
        }
    }

    /** Clear the session on sign-out. The client_id (the stable
     *  person id) is kept. */
    suspend fun clearSession() {
        // Removing the token makes signedIn false. Username, client_id, creator broadcasts and the
        // power-off pause flag survive, so the same person id carries into the next sign-in.
        store.edit {
            it.remove(KEY_TOKEN)
            it.remove(KEY_EMAIL)
            it.remove(KEY_PUPPYCLICKER)
            it.remove(KEY_PREMIUM)
            // Username persists across sign-outs.
            it.remove(KEY_VERIFIED)
            it.remove(KEY_AVATAR_URL)
            it.remove(KEY_PUPPYCLICKER_LEVEL)
            it.remove(KEY_CONTROL_PAUSED_UNTIL)
            it.remove(KEY_PUPPYCLICKER_LINKED)
            it.remove(KEY_PUPPYCLICKER_NAME)
            // client_id is NOT removed.
        }
    }

    /** Store the PuppyClicker state mirrored from the server. */
    suspend fun setPuppyClickerMirror(mirror: PuppyClickerMirror) {
        store.edit {
            it[KEY_PUPPYCLICKER_LINKED] = mirror.linked
            it[KEY_PUPPYCLICKER_LEVEL] = mirror.level
            it[KEY_PUPPYCLICKER_NAME] = mirror.name
            val pausedUntil = mirror.pausedUntil
            if (pausedUntil == null) it.remove(KEY_CONTROL_PAUSED_UNTIL) else it[KEY_CONTROL_PAUSED_UNTIL] = pausedUntil
            // Also update the enabled flag when the mirror carries one.
            if (mirror.puppyclickerEnabled != null) {
                it[KEY_PUPPYCLICKER] = mirror.puppyclickerEnabled
            }
        }
    }

    /** Store the stable person id. */
    suspend fun setClientId(id: String) {
        store.edit { it[KEY_CLIENT_ID] = id }
    }

    /** Store the avatar URL; a URL that doesn't parse clears it. */
    suspend fun setAvatarUrl(url: String?) {
        // Only meaningful once we have a session.
        store.edit {
            // With no token the edit returns before writing, so an avatar URL is only ever stored
            // while a session exists.
            if ((it[KEY_TOKEN] ?: "").isEmpty()) return@edit
            val parsed = httpUrlOrNull(url)
            // A URL that httpUrlOrNull rejects removes any earlier avatar rather than leaving a
            // stale one in place.
            if (parsed == null) it.remove(KEY_AVATAR_URL)
            else it[KEY_AVATAR_URL] = parsed
        }
    }

    /** Record the username the server assigned (or echoes back). */
    suspend fun setIdentity(username: String, verified: Boolean) {
        // Both fields change in one edit, so state never shows the new username with the old
        // verified flag.
        store.edit {
            it[KEY_USERNAME] = username
            it[KEY_VERIFIED] = verified
        }
    }

    /** Mirror the account's PuppyClicker and premium flags. */
    suspend fun setAccountFacts(puppyclicker: Boolean, premium: Boolean) {
        store.edit {
            it[KEY_PUPPYCLICKER] = puppyclicker
            it[KEY_PREMIUM] = premium
        }
    }

    /**
     * These names are the stored keys. Renaming one orphans its saved value, and reads then fall
     * back to the defaults in state.
     */
    private companion object {
        val KEY_TOKEN = stringPreferencesKey("token")
        val KEY_CLIENT_ID = stringPreferencesKey("client_id")
        val KEY_EMAIL = stringPreferencesKey("email")
        val KEY_CREATOR_BROADCASTS = booleanPreferencesKey("creator_broadcasts")
        val KEY_PUPPYCLICKER = booleanPreferencesKey("puppyclicker_enabled")
        val KEY_PUPPYCLICKER_LEVEL = stringPreferencesKey("puppyclicker_level")
        val KEY_CONTROL_PAUSED_UNTIL = longPreferencesKey("control_paused_until")
        val KEY_PAUSE_POWER_OFF = booleanPreferencesKey("control_pause_power_off")
        val KEY_PUPPYCLICKER_LINKED = booleanPreferencesKey("puppyclicker_linked")
        val KEY_PUPPYCLICKER_NAME = stringPreferencesKey("puppyclicker_name")
        val KEY_PREMIUM = booleanPreferencesKey("premium")
        val KEY_USERNAME = stringPreferencesKey("username")
        val KEY_VERIFIED = booleanPreferencesKey("verified")
        val KEY_AVATAR_URL = stringPreferencesKey("avatar_url")
        val KEY_DISCORD_VERIFIED = booleanPreferencesKey("discord_verified")
    }
}
