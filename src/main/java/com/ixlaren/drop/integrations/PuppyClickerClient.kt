/*
 * Keeps a long-lived server-sent-event connection to a click stream and turns its click alerts
 * into engine events. A shared gate flow holds the current key, whether the server rejected it,
 * and whether suppression is on. One coroutine copies key changes from settings into the gate,
 * while a second loop idles while the gate is unusable, otherwise connects, reads events and
 * reconnects with backoff. Only the first call to start does anything.
 */
package com.ixlaren.drop.integrations

import android.util.Log
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.service.EngineGateway
import com.ixlaren.drop.data.SettingsRepositoryImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Client for PuppyClicker's click stream; turns click alerts into engine events. */
class PuppyClickerClient(
    private val settings: SettingsRepository,
) {
    /**
     * The loop connects only when key is non-empty, keyRejected is false and suppressed is false.
     */
    data class Gate(val key: String, val keyRejected: Boolean, val suppressed: Boolean)

    enum class StreamState { OFF, CONNECTING, CONNECTED, REJECTED }

    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A read timeout of zero disables it, so a quiet stream is not cut off; the lambda builds a
     * new client on every call.
     */
    private val http: () -> OkHttpClient = { OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build() }

    private val _state = MutableStateFlow<StreamState>(StreamState.OFF)
    val state: StateFlow<StreamState> = _state.asStateFlow()

    private val gate = MutableStateFlow(Gate("", false, false))

    /**
     * Consulted for each click carrying a non-empty id; returning false drops that click. Volatile
     * so a replacement set from another thread is seen by the stream thread.
     */
    @Volatile
    var acceptClickId: (String) -> Boolean = { true }

    private var started = false

    /** While suppressed (the linked account's socket delivers the clicks) the key stream stays idle. */
    fun setSuppressed(suppressed: Boolean) = gate.update { it.copy(suppressed = suppressed) }

    @Synchronized
    fun start() {
        if (started) return
        started = true

        // Each new key clears keyRejected so it gets a fresh try; distinctUntilChanged means
        // re-saving the same key does not clear a rejection.
        scope.launch {
            (settings as SettingsRepositoryImpl).settings
                .map { it.puppyclickerKey.trim() }
                .distinctUntilChanged()
                .collect { key ->
                    gate.update { it.copy(key = key, keyRejected = false) }
                }
        }

        scope.launch {
            var backoff = 2_000L
            while (scope.isActive) {
                val g = gate.value
                if (g.key.isEmpty() || g.keyRejected || g.suppressed) {
                    // Wait until there is a usable key, showing why the stream is idle meanwhile.
                    gate
                        .takeWhile { it.key.isEmpty() || it.keyRejected || it.suppressed }
                        .collect {
                            // REJECTED is shown only when suppression is off, since a suppressed
                            // stream is idle anyway.
                            _state.value =
                                if (it.keyRejected && !it.suppressed) StreamState.REJECTED else StreamState.OFF
                        }
                    // Leaving the idle wait starts the next attempt with the base backoff.
                    backoff = 2_000L
                    continue
                }

                _state.value = StreamState.CONNECTING
                val key = g.key
                val result = runCatching {
                    withContext(Dispatchers.IO) { stream(key, streamUrl()) }
                }
                result.exceptionOrNull()?.let { t -> Log.w(TAG, "stream failed: ${t.message}") }
                val connected = result.getOrDefault(false)
                // A cancelled scope ends the loop without waiting out another backoff.
                if (!scope.isActive) return@launch

                // Consecutive failures wait 4s, 8s, 16s, 32s, then 60s each; a stream that
                // connected and later ended waits 2s before reconnecting.
                backoff = if (connected) 2_000L else (backoff * 2).coerceAtMost(60_000L)
                delay(backoff)
            }
        }
    }

    /** The stream address setting; blank means PuppyClicker's own. */
    private suspend fun streamUrl(): String =
        (settings as SettingsRepositoryImpl).settings.first().puppyclickerStreamUrl.trim().ifEmpty { STREAM_URL }

    /** Reads the server-sent event stream for [key]; returns whether it connected. */
    private fun stream(key: String, streamUrl: String): Boolean {
        val request =
            Request.Builder()
                .url(streamUrl)
                .header("Authorization", "Bearer $key")
                .header("Accept", "text/event-stream")
                .build()
        http().newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                // Marking the key rejected makes the loop idle until the key setting changes.
                gate.update { it.copy(keyRejected = true) }
                return false
            }
            if (!response.isSuccessful) return false
            // CONNECTED is set only after a success status, so the state is CONNECTING until then.
            _state.value = StreamState.CONNECTED
            val source = response.body?.source() ?: return false
            var event = "message"
            val data = StringBuilder()
            while (true) {
                // A null line means the server closed the stream; the method then reports true
                // because it had connected.
                val line = source.readUtf8Line() ?: break
                when {
                    // A blank line ends one event; the event name falls back to "message" for the
                    // next one, and lines of other kinds, such as id fields or comments, are
                    // ignored.
                    line.isEmpty() -> {
                        if (data.isNotEmpty()) dispatch(event, data.toString())
                        event = "message"
                        data.setLength(0)
                    }
                    line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                    line.startsWith("data:") -> {
                        // Several data lines in one event are joined with newlines.
                        if (data.isNotEmpty()) data.append('\n')
                        data.append(line.removePrefix("data:").trimStart())
                    }
                }
            }
            return true
        }
    }

    private fun dispatch(event: String, payload: String) {
        // Anything other than a JSON "alert" event whose kind is "click" is ignored.
        if (event != "alert") return

        val msg = runCatching { JSONObject(payload) }.getOrNull() ?: return
        if (msg.optString("kind") != "click") return

        if (msg.optBoolean("dndSuppressed", false)) {
            Log.i(TAG, "click suppressed (DND)")
            return
        }
        // Suppression is checked again here because it can be switched on while a stream is
        // already open.
        if (gate.value.suppressed) return

        val clickId = msg.optString("id")
        if (clickId.isNotEmpty() && !acceptClickId(clickId)) {
            Log.i(TAG, "click $clickId already fired from the socket")
            return
        }

        // If no engine runtime is available the click is dropped; otherwise it is submitted on a
        // new coroutine, so reading the stream is not held up.
        EngineGateway.runtime?.let { scope.launch { it.submit(EngineEvent.PuppyClick) } }
    }

    companion object {
        private const val TAG = "PuppyClicker"
        private const val STREAM_URL = "https://puppyclicker.example/api/stream"
    }
}
