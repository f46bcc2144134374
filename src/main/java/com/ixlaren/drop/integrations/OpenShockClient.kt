/*
 * Sends shock, vibrate, sound and stop commands over HTTP to the shockers owned by the configured
 * token, doing all network work on the IO dispatcher. attempt first checks the settings. Under one
 * mutex it then enforces a cooldown kept in gap, resolves the shocker list, and posts one control
 * request that covers every shocker. The shocker list is cached per server and token, and refresh
 * can reload it. The cache key, the cached list and the published shockers flow are written only
 * under that mutex. Callers get back ShockOutcome.Unavailable, a Gap with the milliseconds
 * remaining, or Fired.
 */
package com.ixlaren.drop.integrations

import android.os.SystemClock
import android.util.Log
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.model.ShockKind
import com.ixlaren.drop.data.SettingsRepositoryImpl
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * OpenShock output: drives every shocker on the token's own account through the v2 control API.
 */
class OpenShockClient(private val settings: SettingsRepository) : OutputIntegration {
    override val id = "openshock"
    override val ownedDoVerbs = setOf("open_shock")

    /**
     * Every call to fetchShockers and sendControl runs on this dispatcher.
     */
    internal val io: CoroutineDispatcher = Dispatchers.IO
    private val mutex = Mutex()
    /**
     * gap.lastMs holds the elapsed-realtime time of the last non-Stop shot, and 0 means no shot
     * yet.
     */
    internal val gap = ShockGap()

    data class Shocker(val id: String, val name: String)

    /**
     * The key is the server URL and the token joined by a NUL character. A different key empties
     * cachedShockers so that the list is fetched again.
     */
    private var cachedAuth: String = ""
    private var cachedShockers: List<Shocker> = emptyList()

    /**
     * Shockers discovered from the token's own account; empty until they are first fetched.
     */
    private val _shockers = MutableStateFlow<List<Shocker>>(emptyList())
    /**
     * This is updated on every fetch, including fetches that find nothing.
     */
    val shockers: StateFlow<List<Shocker>> = _shockers.asStateFlow()

    override fun isEnabled(settings: SettingsRepository.Settings): Boolean = settings.openShockEnabled

    override fun onSessionStopped() {}

    override suspend fun onAction(action: EngineAction) {
        if (action !is EngineAction.OpenShock) return
        attempt(action.kind, action.intensity, action.durationMs)
    }

    /** Fires [kind] on every shocker unless disabled, tokenless or inside the minimum gap. */
    suspend fun attempt(kind: ShockKind, intensity: Int, durationMs: Long): ShockOutcome =
        withContext<ShockOutcome>(io) {
            // One settings snapshot is read, so every check and request in this call sees the same
            // values.
            val s = (settings as SettingsRepositoryImpl).current()
            // A Stop goes through even while disabled, so a held shock can always be cut.
            if ((!s.openShockEnabled && kind != ShockKind.Stop) || s.openShockToken.isBlank()) {
                // A blank token gives Unavailable even for a Stop.
                return@withContext ShockOutcome.Unavailable
            }

            mutex.withLock {
                val now = SystemClock.elapsedRealtime()
                val remaining = if (kind == ShockKind.Stop) {
                    0L // a Stop always fires
                } else {
                    val last = gap.lastMs
                    // For example, with last=10_000, a cooldown of 2_000 and now=11_500, remaining
                    // is 500 and the result is Gap(500). With now=12_500 the value goes negative
                    // and is clamped to 0, so the shot fires.
                    if (last == 0L) 0L else (last + s.openShockCooldownMs.toLong() - now).coerceAtLeast(0L)
                }
                if (remaining > 0) {
                    Log.i("OpenShock", "within cooldown, skipping")
                    return@withContext ShockOutcome.Gap(remaining) // within minimum gap; skip
                }

                // Resolve shockers for this token (cached).
                val authKey = "${baseUrl(s)}\u0000${s.openShockToken}"
                // A new server or token clears the list, which forces the fetch below.
                if (authKey != cachedAuth) {
                    cachedAuth = authKey
                    cachedShockers = emptyList()
                }
                // An empty list is fetched again on every attempt, so an account with no shockers
                // sends a GET each time.
                if (cachedShockers.isEmpty()) {
                    cachedShockers = fetchShockers(baseUrl(s), s.openShockToken)
                    _shockers.value = cachedShockers
                    // This returns before gap.lastMs is set, so a failed lookup does not start a
                    // cooldown.
                    if (cachedShockers.isEmpty()) {
                        Log.w("OpenShock", "no shockers found (bad token or empty account)")
                        return@withContext ShockOutcome.Unavailable
                    }
                }

                // A Stop never starts a new cooldown.
                if (kind != ShockKind.Stop) {
                    // The cooldown starts before the request goes out, so a control request that
                    // fails still counts toward the gap.
                    gap.lastMs = now
                }

                // For example, intensity 150 becomes 100, a duration of 100 becomes 300, and 70000
                // becomes 65535.
                val level = intensity.coerceIn(0, 100)
                val duration = durationMs.coerceIn(300L, 65535L)
                // Control failures are only logged, and the outcome is Fired whatever the HTTP
                // result was.
                runCatching {
                    sendControl(
                        baseUrl(s), s.openShockToken, cachedShockers.map { it.id },
                        kind, level,
                        duration,
                    )
                }.onSuccess {
                    Log.i("OpenShock", "${kindStr(kind)} intensity $level for ${duration}ms on ${cachedShockers.size} shocker(s)")
                }.onFailure { e ->
                    Log.w("OpenShock", "control failed: ${e.message}")
                }
                ShockOutcome.Fired
            }
        }

    /** Fetches the shockers again for the current token and server. */
    suspend fun refresh() {
        // Unlike attempt, this reads the settings before switching to the IO dispatcher.
        val s = (settings as SettingsRepositoryImpl).current()
        withContext(io) {
            mutex.withLock {
                // The key and list are set unconditionally. An empty result leaves the cache
                // empty, so the next attempt fetches again.
                cachedAuth = "${baseUrl(s)}\u0000${s.openShockToken}"
                cachedShockers = fetchShockers(baseUrl(s), s.openShockToken)
                _shockers.value = cachedShockers
            }
        }
    }

    /**
     * Surrounding spaces and trailing slashes are removed so that joined paths get a single slash.
     * An empty value falls back to the public OpenShock API.
     */
    private fun baseUrl(s: SettingsRepository.Settings): String =
        s.openShockApiServer.trim().trimEnd('/').ifEmpty { "https://api.openshock.app" }

    /**
     * This returns an empty list on a non-2xx status, a missing data array or any exception, and
     * never throws.
     */
    private fun fetchShockers(server: String, token: String): List<Shocker> {
        var conn: HttpURLConnection? = null
        return try {
            conn = open("$server/1/shockers/own", token).apply { requestMethod = "GET" }
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.w("OpenShock", "shockers/own HTTP $code")
                return emptyList()
            }
            val text = conn.inputStream.bufferedReader().use(BufferedReader::readText)
            val data = JSONObject(text).optJSONArray("data") ?: return emptyList()
            val out = ArrayList<Shocker>()
            for (i in 0 until data.length()) {
                // Each entry in data may carry a shockers array, and entries without one are
                // skipped. Shockers with a blank id are dropped, and a blank name becomes
                // "Shocker".
                val shockers = data.getJSONObject(i).optJSONArray("shockers") ?: continue
                for (j in 0 until shockers.length()) {
                    val sh = shockers.getJSONObject(j)
                    val sid = sh.optString("id")
                    if (sid.isNotBlank()) out += Shocker(sid, sh.optString("name").ifBlank { "Shocker" })
                }
            }
            out
        } catch (e: Exception) {
            Log.w("OpenShock", "shockers/own failed: ${e.message}")
            emptyList()
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * One body lists every id with the same type, intensity and duration, marked exclusive. A
     * non-2xx status throws an IOException, which the runCatching in attempt catches.
     */
    private fun sendControl(
        server: String,
        token: String,
        ids: List<String>,
        kind: ShockKind,
        intensity: Int,
        durationMs: Long,
    ) {
        val shocks = JSONArray().apply {
            ids.forEach {
                put(
                    JSONObject()
                        .put("id", it)
                        .put("type", kindStr(kind))
                        .put("intensity", intensity)
                        .put("duration", durationMs)
                        .put("exclusive", true)
                )
            }
        }
        // customName is sent as an explicit JSON null.
        val body = JSONObject().put("shocks", shocks).put("customName", JSONObject.NULL).toString()

        val conn = open("$server/2/shockers/control", token).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            // The body must be written before responseCode is read, because reading the code
            // completes the exchange.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("control HTTP $code")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Connect and read each time out after 15 seconds, and every request carries the token in the
     * Open-Shock-Token header.
     */
    private fun open(url: String, token: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("User-Agent", "SubControlMobile/0.1 (android)")
        conn.setRequestProperty("Open-Shock-Token", token)
        return conn
    }

    companion object {
        /**
         * This gives the type string used both in the request body and in the log. Because the
         * when is exhaustive, a new ShockKind will not compile until it has a branch here.
         */
        private fun kindStr(k: ShockKind): String = when (k) {
            ShockKind.Shock -> "Shock"
            ShockKind.Vibrate -> "Vibrate"
            ShockKind.Sound -> "Sound"
            ShockKind.Stop -> "Stop"
        }
    }
}
