package com.ixlaren.drop.online

import android.util.Log
import com.ixlaren.drop.online.control.AppSession
import com.ixlaren.drop.online.control.ControlFeed
import com.ixlaren.drop.online.control.ControlTarget
import com.ixlaren.drop.online.control.ControlWire
import kotlin.jvm.Volatile
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

private const val TAG = "RemoteClient"

/**
 * Keeps one outbound WebSocket to the core open, reconnecting with exponential backoff and
 * jitter. The backoff resets after any connection that opened.
 */
class RemoteClient(
  private val scope: CoroutineScope,
  private val api: DropApi,
  private val store: OnlineStore,
  respond: suspend (String, JsonObject) -> Pair<Int, JsonObject>,
  private val onClientRejected: () -> Unit,
  private val onSessionRejected: () -> Unit,
) {
  sealed interface RemoteState {
    data class Offline(val reason: String) : RemoteState
    data object Connecting : RemoteState
    data object Online : RemoteState
  }

  sealed interface SockEvent {
    data object Open : SockEvent
    data class Message(val text: String) : SockEvent
    data class Failed(val httpStatus: Int?, val dropError: String?, val why: String?) : SockEvent
    data object Closed : SockEvent
  }

  private val _state = MutableStateFlow<RemoteState>(RemoteState.Offline("starting"))
  val state: StateFlow<RemoteState> = _state.asStateFlow()

  /** Invoked each time the socket opens. */
  var onOnline: (() -> Unit)? = null

  /** A PuppyClicker click relayed over the socket: its id, who clicked and when. */
  var onPuppyClick: ((String, String, Long) -> Unit)? = null

  /**
   * Control executor. While set, its capabilities are advertised and it is handed the live
   * socket whenever the connection opens.
   */
  @Volatile var control: ControlTarget? = null

  /** Latest subscription frame; replayed whenever the socket opens. */
  @Volatile var desiredSubs: String? = null

  /** Latest availability frame; replayed whenever the socket opens. */
  @Volatile var desiredAvailability: String? = null

  @Volatile var lastSentSubs: String? = null

  @Volatile var lastSentAvailability: String? = null

  lateinit var events: CreatorSync

  @Volatile private var socket: WebSocket? = null
  /**
   * With no live socket, sends return false instead of being queued.
   */
  private val frames: FrameHandler = FrameHandler(
    scope = scope,
    respond = respond,
    onPuppyClick = { id, from, at -> onPuppyClick?.invoke(id, from, at) },
    onNotifications = { onNotifications?.invoke() },
    send = { text -> socket?.send(text) ?: false },
    onControlFrame = { type, frame -> control?.dispatch(type, frame) },
    onCreatorFrame = { type, frame -> if (::events.isInitialized) events.handle(type, frame) },
  )

  /**
   * This is built lazily from api.http, so it shares that client's settings.
   */
  private val sockets: OkHttpClient by lazy { api.http.newBuilder().build() }

  data class Cfg(val token: String, val clientId: String)

  /** The creator subscription frame: kept for each new socket and sent now when one is up. */
  fun setSubscriptions(frame: String) {
    desiredSubs = frame
    if (socket?.send(frame) == true) lastSentSubs = frame
  }

  /** The availability frame: kept for each new socket and sent now when one is up. */
  fun setAvailability(frame: String) {
    desiredAvailability = frame
    if (socket?.send(frame) == true) lastSentAvailability = frame
  }

  val isOnline: Boolean get() = _state.value is RemoteState.Online

  /** Keeps the socket up while signed in with a registered client, and down otherwise. */
  suspend fun connect() {
    store.state
      .map { if (it.signedIn && it.clientId.isNotEmpty()) Cfg(it.token, it.clientId) else null }
      .distinctUntilChanged()
      .collectLatest { cfg -> if (cfg == null) _state.value = RemoteState.Offline("signed out") else connectLoop(cfg) }
  }

  private suspend fun connectLoop(cfg: Cfg) {
    var backoff = 1_000L
    while (scope.isActive) {
      _state.value = RemoteState.Connecting
      val opened = runOnce(cfg)
      // The backoff resets to 1s only if this attempt opened; otherwise it doubles up to a 30s
      // cap: 2s, 4s, 8s, 16s, 30s, 30s.
      backoff = if (opened) 1_000L else (backoff * 2).coerceAtMost(30_000L)
      // A reason set by classifyRejection, such as "session expired", is kept; only Connecting or
      // Online becomes "reconnecting".
      if (_state.value !is RemoteState.Offline) _state.value = RemoteState.Offline("reconnecting")
      // Wait between 0.5x and 1.5x the current backoff.
      val jitter = (backoff * (0.5 + Random.nextDouble())).toLong()
      // With a 4000 ms backoff, the wait falls between 2000 and 6000 ms.
      delay(jitter)
    }
  }

  /**
   * Interpret a failed connection.
   *
   * A rejected device or an expired session (HTTP 401 or "unauthorized") also notifies the
   * owner; anything else is treated as a lost connection.
   */
  private fun classifyRejection(failed: SockEvent.Failed) {
    Log.i(TAG, "socket down (${failed.httpStatus} ${failed.dropError} ${failed.why})")
    when {
      // A "bad_client" error wins over a 401 status, so a rejected device never also triggers the
      // session-expired path.
      failed.dropError == "bad_client" -> {
        _state.value = RemoteState.Offline("device rejected")
        onClientRejected()
      }
      failed.httpStatus == 401 || failed.dropError == "unauthorized" -> {
        _state.value = RemoteState.Offline("session expired")
        onSessionRejected()
      }
      else -> _state.value = RemoteState.Offline("connection lost")
    }
  }

  /** Returns true if the connection was established at any point. */
  private suspend fun runOnce(cfg: Cfg): Boolean {
    // The buffer is unlimited, so socket callbacks never suspend on a slow consumer and events are
    // handled strictly in arrival order.
    val inbox = Channel<SockEvent>(Channel.UNLIMITED)
    val url = api.baseUrl
      .replaceFirst("https://", "wss://")
      .replaceFirst("http://", "ws://") +
      "/api/v1/client/ws?client_id=${cfg.clientId}&app_session=${AppSession.id}"
    val req = Request.Builder()
      .url(url)
      .header("Authorization", "Bearer ${cfg.token}")
      .header("User-Agent", "DropApp/0.1 (drop android)")
      .build()

    val ws = sockets.newWebSocket(req, SockListener(inbox))

    var opened = false
    var beater: Job? = null
    try {
      while (true) {
        when (val ev = inbox.receive()) {
          SockEvent.Open -> {
            opened = true
            socket = ws
            // The cleared sent markers are set again only by a send that returns true on this
            // socket, so a frame counts as sent only once it was queued here.
            lastSentSubs = null
            lastSentAvailability = null
            _state.value = RemoteState.Online
            onOnline?.invoke()
            // Advertise control capabilities.
            val target = control
            val capsBody = if (target != null) {
              ControlWire.capabilitiesFrame()
            } else {
              // No control target: advertise only the puppyclicker.
              val pu = """"puppyclicker":1,"clicks":1"""
              """{"type":"control_capabilities","version":1,"methods":[],"styles":[],$pu}"""
            }
            ws.send(capsBody)
            // Replay the latest subscription and availability frames on the new socket.
            desiredSubs?.let { if (ws.send(it)) lastSentSubs = it }
            desiredAvailability?.let { if (ws.send(it)) lastSentAvailability = it }
            // Hand the control target the live socket.
            target?.socketUp { text -> ws.send(text) }
            // Application-level keepalive on this socket.
            beater = scope.launch {
              while (isActive) {
                delay(20_000)
                // A false return means the socket can no longer take frames, so the heartbeat
                // stops instead of spinning.
                if (!ws.send("""{"type":"heartbeat"}""")) break
              }
            }
          }
          is SockEvent.Message -> frames.handle(ws, ev.text)
          is SockEvent.Failed -> {
            classifyRejection(ev)
            return opened
          }
          // A clean close sets no reason, so connectLoop reports it as "reconnecting".
          SockEvent.Closed -> return opened
        }
      }
    } finally {
      // This runs on every exit, including coroutine cancellation, so the heartbeat never outlives
      // its socket.
      beater?.cancel()
      // Tell the control target the link went down, but only if it was ever up.
      if (opened) control?.feed?.inbox?.trySend(ControlFeed.Event.Down)
      // Only the live socket clears the live reference.
      if (socket === ws) socket = null
      // This runs even after a failure, so no socket from an earlier attempt lingers while the
      // next one connects.
      ws.cancel()
    }
  }

  // Wired by the fragment to fire OS notifications.
  var onNotifications: (() -> Unit)? = null
}
