package com.ixlaren.drop.online

import android.util.Log
import com.ixlaren.drop.online.control.ControlMirror
import com.ixlaren.drop.online.control.ControlRepository
import com.ixlaren.drop.online.control.ControlViewers
import com.ixlaren.drop.online.control.DiscordState
import com.ixlaren.drop.online.control.GuildsState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Account session: OTP sign-in, periodic `/me` hydration, client registration,
 * sign-out and account deletion.
 */
class AccountManager(
    val scope: CoroutineScope,
    private val api: DropApi,
    private val store: OnlineStore,
) {
    /** Transient sign-in UI state. */
    data class Ui(
        val busy: Boolean = false,
        val otpSent: Boolean = false,
        val error: String? = null,
    )

    private val _ui = MutableStateFlow(Ui())
    val ui = _ui.asStateFlow()

    val entitlements = EntitlementsRepository(api, store)

    /** Holds the parsed `control` section of `/me`. */
    val controlMirror = Ctlp()

    val controlRepository = ControlRepository(scope, api, store, controlMirror)

    /** Set by `bootstrapOnline`; run with the session's token before sign-out clears it. */
    var beforeSignOut: (suspend (String) -> Unit)? = null

    /** Last time [nudgeHydrate] actually launched a hydrate; debounces it to once per 10 s. */
    @Volatile private var lastNudgeMs = 0L

    /** The session polling loop; kept so a second [start] does not launch another one. */
    var rehydrate: Job? = null

    /**
     * Polls the session: hydrates while signed in, then waits an hour on success or
     * five minutes on failure; while signed out it just checks again every five minutes.
     */
    fun start() {
        // Only the first call launches the loop; the job is never cleared, so later calls do
        // nothing.
        if (rehydrate != null) return
        rehydrate = scope.launch {
            while (true) {
                // The store is read on every pass, so a sign-in or sign-out takes effect at the
                // next wake-up.
                if (store.state.first().signedIn) {
                    val ok = hydrate()
                    delay(if (ok) 60 * 60 * 1000L else 5 * 60 * 1000L)
                } else {
                    delay(5 * 60 * 1000L)
                }
            }
        }
    }

    /** Whether a session is stored. */
    val isSignedIn = store.state.map { it.signedIn }

    /** The socket refused this device: register it again. */
    fun clientRejected() = resetClientId()

    /** The socket refused the session: it is dead, so sign out locally. */
    fun sessionRejected() {
        scope.launch {
            store.clearSession()
            forgetControl()
        }
    }

    /** Re-reads the control settings, which also refresh the mirror. */
    fun refreshControlMirror() {
        scope.launch { controlRepository.loadSettings() }
    }

    /** Wipe + re-register this device. */
    fun resetClientId() {
        scope.launch {
            // The id is blanked first because ensureClientId returns early whenever an id is
            // stored; this forces a fresh registration.
            store.setClientId("")
            ensureClientId()
        }
    }

    /** Clears the stored session and drops the derived control state. */
    fun signOut() {
        scope.launch {
            store.current().token.takeIf { it.isNotEmpty() }?.let { beforeSignOut?.invoke(it) }
            store.clearSession()
            forgetControl()
        }
    }

    /** Re-fetches `/me`, at most once every 10 s. */
    fun nudgeHydrate() {
        val now = System.currentTimeMillis()
        if (now - lastNudgeMs < 10_000L) return
        // The timestamp is taken before launching, so a hydrate that fails still counts toward the
        // 10 s window.
        lastNudgeMs = now
        scope.launch { hydrate() }
    }

    /** Drops all control-plane state so nothing carries over into the next session. */
    fun forgetControl() {
        controlMirror.state.value = null
        controlRepository._settings.value = null
        controlRepository._settingsError.value = null
        controlRepository._blocks.value = emptyList()
        controlRepository._viewers.value = ControlViewers()
        controlRepository._notice.value = null
        controlRepository.guilds.state.value = GuildsState.Loading
        controlRepository.discord.state.value = DiscordState.Loading
        controlRepository.frameSeen = false
        controlRepository.lastViewers = emptyList()
    }

    /**
     * Hydrate the local mirrors from `/me`. Returns whether it landed: false when signed out,
     * on an expired session (which also signs out) or on any other failed request.
     */
    suspend fun hydrate(): Boolean {
        val s = store.state.first()
        if (!s.signedIn) return false

        val me = api.get("/me", s.token)
        if (!me.ok) {
            // A 401 means the token is dead: clear both the session and the control state so no
            // stale account data stays visible.
            if (me.status == 401) {
                Log.i("AccountManager", "session expired, signing out")
                store.clearSession()
                forgetControl()
                return false
            }
            // No client id registered yet: try again to register one.
            if (s.clientId.isEmpty()) ensureClientId()
            return false
        }

        val settings = me.body?.get("settings")?.jsonObject
        // A missing or non-boolean flag counts as disabled.
        val enabled = settings?.get("puppyclicker_enabled")?.jsonPrimitive?.booleanOrNull ?: false
        val entitlementsPayload = me.body?.get("entitlements")?.jsonObject
        val tier = parseEntitlements(entitlementsPayload)
        store.setAccountFacts(enabled, tier.premium)
        store.setPuppyClickerMirror(PuppyClickerMirror.parse(me.body))
        controlMirror.state.value = ControlMirror.parse(me.body?.get("control"))

        // This runs only after `/me` has succeeded, so entitlements are never fetched with a
        // rejected token.
        entitlements.fetch()

        // This is where a fresh sign-in gets its client id; it does nothing once an id is stored.
        ensureClientId()
        return true
    }

    /** Registers this device as a client when signed in and no client id is stored yet. */
    suspend fun ensureClientId() {
        val s = store.state.first()
        // Registration needs a token and happens at most once per stored id.
        if (!s.signedIn || s.clientId.isNotEmpty()) return
        val req = JsonObject(
            mapOf(
                "platform" to JsonPrimitive("android"),
                "name" to JsonPrimitive("Phone (Android)"),
            )
        )
        val resp = api.call("POST", "/clients", req, s.token)
        // Never store a blank id; the next hydrate retries the registration.
        val id = resp.body?.get("client_id")?.jsonPrimitive?.content
        if (resp.ok && !id.isNullOrEmpty()) {
            store.setClientId(id)
        } else {
            Log.w("AccountManager", "client registration failed (${resp.status} ${resp.error})")
        }
    }

    /**
     * Asks the backend to email a code, passing [turnstileToken] along when there is one.
     */
    fun requestOtp(email: String, turnstileToken: String?) {
        scope.launch {
            // A fresh Ui also clears any earlier error and the otpSent flag.
            _ui.value = Ui(busy = true)
            val req = buildMap {
                put("email", JsonPrimitive(email.trim()))
                // The key is left out entirely rather than sent as null.
                if (turnstileToken != null) put("turnstile_token", JsonPrimitive(turnstileToken))
            }
            val resp = api.call("POST", "/auth/otp/request", JsonObject(req), null)
            _ui.value = if (resp.ok) {
                Ui(otpSent = true)
            } else {
                Ui(error = loginError(resp))
            }
        }
    }

    fun verifyOtp(email: String, code: String) {
        scope.launch {
            // otpSent stays true so the code entry remains shown while verifying and after a
            // failure.
            _ui.value = Ui(busy = true, otpSent = true)
            val req = JsonObject(
                mapOf("email" to JsonPrimitive(email.trim()), "code" to JsonPrimitive(code.trim()))
            )
            val resp = api.call("POST", "/auth/otp/verify", req, null)
            val token = resp.body?.get("token")?.jsonPrimitive?.content
            // A 2xx reply without a usable token still counts as a failed sign-in.
            if (!resp.ok || token.isNullOrEmpty()) {
                _ui.value = Ui(otpSent = true, error = loginError(resp))
                return@launch
            }
            // The server's spelling of the email wins; the trimmed input is only a fallback.
            val userEmail = resp.body?.get("user")?.jsonObject?.get("email")?.jsonPrimitive?.content
                ?: email.trim()
            // The session must be stored before hydrate, which returns false unless the store
            // already reports signed in.
            store.setSession(token, userEmail)
            _ui.value = Ui()
            hydrate()
        }
    }

    /**
     * Maps known error codes to short UI text; anything else uses the server message, or the
     * status when there is no message.
     */
    private fun loginError(resp: DropApi.ApiResponse): String = when (resp.error) {
        "rate_limited" -> "too many attempts, wait a bit"
        "offline" -> "no connection"
        "turnstile" -> "verification failed, try again"
        "invalid_code" -> "wrong or expired code"
        "bad_email" -> "that doesn't look like an email"
        else -> resp.message ?: "sign in failed (${resp.status})"
    }

    /**
     * Deletes the account on the server. On success, or when the session is already gone (401),
     * signs out locally; returns null then, otherwise the reason it failed.
     */
    suspend fun deleteAccount(): String? {
        val authToken = store.state.first().token
        if (authToken.isEmpty()) return "sign in first"
        val resp = api.call("DELETE", "/me", null, authToken)
        // A 401 counts as success: the account session is already gone server-side, so local
        // cleanup still runs.
        if (!resp.ok && resp.status != 401) {
            return accountReason(resp.status, resp.error, resp.message, retryAfterOf(resp.body))
        }
        store.clearSession()
        forgetControl()
        // Unlike signOut, deletion also drops the cached entitlement state.
        entitlements._state.value = null
        _ui.value = Ui()
        return null
    }
}
