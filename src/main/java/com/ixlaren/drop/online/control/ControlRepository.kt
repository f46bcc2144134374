package com.ixlaren.drop.online.control

import com.ixlaren.drop.online.Ctlp
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.accountReason
import com.ixlaren.drop.online.retryAfterOf
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.online.PuppyClickerMirror
import com.ixlaren.drop.online.puppyclicker
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * On-device subscriber state, the subscriber endpoints under `/control`, and the action notices.
 */
class ControlRepository(
  val scope: CoroutineScope,
  val api: DropApi,
  val store: OnlineStore,
  /** Holds the mirrored control snapshot in its state flow. */
  val mirror: Ctlp,
) {
  val _settings = MutableStateFlow<ControlSettings?>(null)

  val settings: StateFlow<ControlSettings?> = _settings.asStateFlow()

  val _settingsError = MutableStateFlow<String?>(null)

  /** The error line shown when `/control/settings` does not load. */
  val settingsError: StateFlow<String?> = _settingsError.asStateFlow()

  val _blocks = MutableStateFlow<List<ControlBlock>>(emptyList())
  val blocks: StateFlow<List<ControlBlock>> = _blocks.asStateFlow()

  val _viewers = MutableStateFlow(ControlViewers())
  val viewers: StateFlow<ControlViewers> = _viewers.asStateFlow()

  /** The guild list and its loading state. */
  val guilds = ControlGuilds(api, store)

  val discord = ControlDiscord(api, store)

  /**
   * Once set, a fetched viewers snapshot is no longer applied.
   */
  @Volatile
  var frameSeen = false

  val log: ControlLog = ControlLog(File(store.filesDir, "control_log.json"), scope)

  /** The newest mirrored action. */
  val _notice = MutableStateFlow<ControlNotice?>(null)
  val notice: StateFlow<ControlNotice?> = _notice.asStateFlow()

  /** Dedupe state for notices: link keys already announced, and PuppyClicker viewers by time. */
  val notices = ActNotices()

  var lastViewers: List<ControlViewer> = emptyList()

  /**
   * GET /control/settings and adopt it; when Discord is available, the guilds and Discord data
   * load too. The blocks are re-read afterwards.
   */
  suspend fun loadSettings(): String? {
    val token = token() ?: return "Sign in first"
    val r = api.get("/control/settings", token)
    return if (!r.ok) {
      val error = r.errorLine()
      _settingsError.value = error
      error
    } else {
      // A missing body returns the error without updating settingsError.
      adoptSettings(r.body ?: return r.errorLine())
      _settingsError.value = null
      // Guilds and Discord data load only when discordAvailable is explicitly true.
      if (_settings.value?.discordAvailable == true) {
        guilds.load()
        discord.load()
      }
      // A blocks error is ignored here. This call's result is success.
      loadBlocks()
      null
    }
  }

  suspend fun adoptSettings(o: JsonObject) {
    val settings = ControlSettings.parse(o)
    _settings.value = settings
    ControlMirror.parse(o)?.let { mirror.state.value = it }

    // This reads the stored state after the new settings are already published.
    val pupState = store.state.first()
    // Without a PuppyClicker level in the response only the pause is mirrored.
    if (string("puppyclicker_level", o) == null) {
      store.setPuppyClickerMirror(pupState.puppyclicker.copy(pausedUntil = settings.pausedUntil))
      return
    }
    // The account fact is true unless the mapped level is "nothing".
    val level = PuppyClickerMirror.levelOf(settings.puppyclickerLevel)
    store.setPuppyClickerMirror(pupState.puppyclicker.copy(level = level, pausedUntil = settings.pausedUntil))
    store.setAccountFacts(level != "nothing", pupState.premium)
  }

  /** Re-reads the settings (with blocks) and the viewers. */
  suspend fun refreshAll() {
    loadSettings()
    loadViewers()
  }

  /** PUT /control/settings, optimistic: the returned echo replaces it, a failure re-reads. */
  suspend fun saveSettings(patch: ControlSettingsPatch): String? {
    val token = token() ?: return "Sign in first"
    // When no settings are loaded yet, nothing is applied optimistically.
    _settings.update { current ->
      current?.let {
        it.copy(
          friendsLevel = patch.friendsLevel ?: it.friendsLevel,
          friendsImages = patch.friendsImages ?: it.friendsImages,
          linkLevel = patch.linkLevel ?: it.linkLevel,
          puppyclickerLevel = patch.puppyclickerLevel ?: it.puppyclickerLevel,
          linkAskName = patch.linkAskName ?: it.linkAskName,
          linkTurnstile = patch.linkTurnstile ?: it.linkTurnstile,
          friendsToys = patch.friendsToys ?: it.friendsToys,
          friendsPain = patch.friendsPain ?: it.friendsPain,
          linkToys = patch.linkToys ?: it.linkToys,
          linkPain = patch.linkPain ?: it.linkPain,
          puppyclickerToys = patch.puppyclickerToys ?: it.puppyclickerToys,
          puppyclickerPain = patch.puppyclickerPain ?: it.puppyclickerPain,
        )
      }
    }
    // Only fields set in the patch are sent. Omitted keys stay as they are on the server.
    val body = buildJsonObject {
      patch.friendsLevel?.let { put("friends_level", it) }
      patch.friendsImages?.let { put("friends_images", it) }
      patch.linkLevel?.let { put("link_level", it) }
      patch.puppyclickerLevel?.let { put("puppyclicker_level", it) }
      patch.linkAskName?.let { put("link_ask_name", it) }
      patch.linkTurnstile?.let { put("link_turnstile", it) }
      patch.friendsToys?.let { put("friends_toys", it) }
      patch.friendsPain?.let { put("friends_pain", it) }
      patch.linkToys?.let { put("link_toys", it) }
      patch.linkPain?.let { put("link_pain", it) }
      patch.puppyclickerToys?.let { put("puppyclicker_toys", it) }
      patch.puppyclickerPain?.let { put("puppyclicker_pain", it) }
    }
    val write = api.call("PUT", "/control/settings", body, token)
    return if (!write.ok) {
      // The re-read replaces the optimistic values. The write's error is returned, not the
      // reload's.
      loadSettings()
      write.errorLine()
    } else {
      adoptSettings(write.body ?: return write.errorLine())
      null
    }
  }

  /** POST /control/link/regenerate. */
  suspend fun regenerateLink(): String? {
    val token = token() ?: return "Sign in first"
    val r = api.post("/control/link/regenerate", null, token)
    return if (!r.ok) {
      r.errorLine()
    } else {
      // A missing url sets linkUrl to null.
      val linkUrl = r.body?.let { string("url", it) }
      _settings.update { it?.copy(linkUrl = linkUrl) }
      null
    }
  }

  suspend fun loadBlocks(): String? {
    val token = token() ?: return "Sign in first"
    val r = api.get("/control/blocks", token)
    return if (!r.ok) {
      r.errorLine()
    } else {
      val blocks = (r.body?.get("blocks") as? JsonArray)?.mapNotNull { element ->
        val o = element as? JsonObject ?: return@mapNotNull null
        // Entries without an object shape or a non-empty subject are skipped. A missing created_at
        // becomes 0.
        val subject = string("subject", o)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        ControlBlock(long("created_at", o) ?: 0L, subject)
      } ?: emptyList()
      // A body without a blocks array clears the list.
      _blocks.value = blocks
      null
    }
  }

  /** DELETE the block, then re-read the blocks. */
  suspend fun unblock(subject: String): String? {
    val token = token() ?: return "Sign in first"
    // The subject is percent-encoded because it becomes a path segment.
    val r = api.call("DELETE", "/control/block/${DropApi.percentEncode(subject)}", null, token)
    return if (!r.ok) {
      r.errorLine()
    } else {
      // A failed re-read is not reported. The unblock itself succeeded.
      loadBlocks()
      null
    }
  }

  /**
   * POST /control/block with `{"subject": …}`, and log it on success.
   */
  suspend fun block(subject: String, name: String): String? {
    postBlock(subject)?.let { return it }
    // The subject fills both the via and viewer-id fields.
    record(ControlLogEntry(System.currentTimeMillis(), "block", "sub", name, subject, subject))
    return null
  }

  /**
   * POST /control/block, then re-read the blocks.
   */
  suspend fun postBlock(subject: String): String? {
    val token = token() ?: return "Sign in first"
    val r = api.call("POST", "/control/block", buildJsonObject { put("subject", subject) }, token)
    if (!r.ok) return r.errorLine()
    loadBlocks()
    return null
  }

  /** POST /control/kick for one viewer. */
  suspend fun kick(
    viewer: String,
    stopOwned: Boolean,
    revokeFriend: Boolean,
  ): String? {
    val token = token() ?: return "Sign in first"
    val body = buildJsonObject {
      put("viewer", viewer)
      put("stop_owned", stopOwned)
      put("revoke_friend", revokeFriend)
    }
    val r = api.call("POST", "/control/kick", body, token)
    return if (!r.ok) r.errorLine() else null
  }

  /**
   * POST /control/session-block, keyed by this device's client id and the app session.
   */
  suspend fun sessionBlock(viewer: String): String? {
    val state = store.state.first()
    val token = state.token.takeIf { it.isNotEmpty() } ?: return "Sign in first"
    val clientId = state.clientId
    // No request is sent until the device has a client id.
    if (clientId.isEmpty()) return "this device isn't registered yet"
    val body = buildJsonObject {
      put("subject", viewer)
      put("client_id", clientId)
      put("app_session", AppSession.id)
    }
    val r = api.call("POST", "/control/session-block", body, token)
    return if (!r.ok) r.errorLine() else null
  }

  /**
   * End one viewer. Friends and plain ends go through a kick; a block of a link guest closes its
   * session, any other block is a durable block.
   */
  suspend fun endViewer(
    viewer: ControlViewer,
    alsoBlock: Boolean,
  ): String? {
    // Without alsoBlock this is a plain kick. A friend with alsoBlock is kicked and its friendship
    // revoked. stopOwned is always true.
    val r =
      if (!alsoBlock || viewer.viewerId.startsWith("friend:")) {
        kick(viewer.viewerId, true, alsoBlock)
      } else {
        if (viewer.viewerId.startsWith("link:")) {
          sessionBlock(viewer.viewerId)
        } else {
          postBlock(viewer.viewerId)
        }
      }
    // Nothing is logged when the request fails.
    if (r != null) return r
    record(
      ControlLogEntry(
        System.currentTimeMillis(),
        if (alsoBlock) "block" else "kick",
        "sub",
        viewer.name,
        viewer.via,
        viewer.viewerId,
      ),
    )
    return null
  }

  /**
   * GET /control/viewers; the snapshot is dropped once [frameSeen] is set.
   */
  suspend fun loadViewers(): String? {
    val token = token() ?: return "Sign in first"
    val r = api.get("/control/viewers", token)
    return if (!r.ok) {
      r.errorLine()
    } else {
      val o = r.body ?: return r.errorLine()
      // This is checked after the fetch returns, so a response still in flight when frameSeen is
      // set is also dropped.
      if (!frameSeen) {
        _viewers.value =
          ControlViewers(
            ControlViewer.parseList(o["viewers"]),
            long("paused_until", o)?.takeIf { it > 0L },
          )
      }
      null
    }
  }

  /**
   * POST /control/pause {until}, counted from [nowMs]; logged at [nowMs].
   */
  suspend fun pause(
    span: PauseSpan,
    nowMs: Long,
  ): String? {
    val zone = ZoneId.systemDefault()
    // Integer division drops the milliseconds.
    val nowSeconds = nowMs / 1000
    // The last span runs until the next local midnight.
    val untilSeconds =
      when (span.ordinal) {
        0 -> nowSeconds + 900
        1 -> nowSeconds + 3600
        2 -> nowSeconds + 86400
        3 -> Instant.ofEpochMilli(nowMs)
          .atZone(zone)
          .toLocalDate()
          .plusDays(1)
          .atStartOfDay(zone)
          .toEpochSecond()
        else -> throw NoWhenBranchMatchedException()
      }
    // Power-off and the log change only after the server accepts the pause.
    postPause(untilSeconds)?.let { return it }
    store.setControlPauseUntilPowerOff(span == PauseSpan.PowerOff)
    record(ControlLogEntry(nowMs, "pause", "sub", detail = span.logWord))
    return null
  }

  /**
   * POST /control/pause, then set the echoed paused-until on the settings, the viewers, the
   * mirrored control snapshot and the stored PuppyClicker mirror.
   */
  suspend fun postPause(untilSeconds: Long): String? {
    val token = token() ?: return "Sign in first"
    val r = api.call("POST", "/control/pause", buildJsonObject { put("until", untilSeconds) }, token)
    if (!r.ok) return r.errorLine()
    // A missing, zero or negative echo becomes null, which clears the pause everywhere below.
    val echoedUntil = r.body?.let { long("paused_until", it) }?.takeIf { it > 0L }
    _settings.update { it?.copy(pausedUntil = echoedUntil) }
    _viewers.update { it.copy(pausedUntil = echoedUntil) }
    mirror.state.update { it?.copy(pausedUntil = echoedUntil) }
    val state = store.state.first()
    store.setPuppyClickerMirror(state.puppyclicker.copy(pausedUntil = echoedUntil))
    return null
  }

  /**
   * Lift the pause: POST `{until: 0}`, and log it.
   */
  suspend fun unpause(): String? {
    // until 0 asks the server to lift the pause.
    postPause(0)?.let { return it }
    store.setControlPauseUntilPowerOff(false)
    record(ControlLogEntry(System.currentTimeMillis(), "pause", "sub", detail = "lifted"))
    return null
  }

  /**
   * Log [entry] and, for effects, images and messages arriving via the link or PuppyClicker,
   * raise a notice. A link notice shows once per [linkKey]; a PuppyClicker notice once per viewer
   * while its earlier one is still kept.
   */
  fun record(entry: ControlLogEntry, linkKey: String? = null) {
    // Every entry is logged, whether or not it raises a notice.
    log.push(entry)
    val ts = entry.ts
    val text: String? =
      synchronized(notices) {
        val verb =
          when (entry.kind) {
            "effect", "fire" -> "fired"
            "image", "message" -> "sent"
            else -> return@synchronized null
          }
        val what =
          when (entry.kind) {
            "message" -> "a message"
            "image" -> "an image"
            else -> entry.detail.ifEmpty { "an effect" }
          }
        val who = entry.name.ifEmpty { "Someone" }
        when (entry.via) {
          "link" -> {
            // No notice without a linkKey. add returns false for a key already seen, so each link
            // key announces once.
            if (linkKey == null || !notices.seenIds.add(linkKey)) {
              null
            } else {
              "$who $verb $what from your link"
            }
          }
          "puppyclicker" -> {
            val viewerId = entry.viewerId ?: return@synchronized null
            val seen = notices.viewerSeen
            // Before the check, drop entries that are WINDOW_MS or more older than this entry's
            // own ts, so a viewer can raise a new notice once its earlier one ages out. Age is
            // measured against entry ts, not the clock.
            seen.entries.removeAll { ts - it.value >= ActNotices.WINDOW_MS }
            if (seen.containsKey(viewerId)) {
              null
            } else {
              seen[viewerId] = ts
              "$who $verb $what from PuppyClicker"
            }
          }
          else -> null
        }
      }
    // A null text leaves the previous notice in place.
    if (text != null) {
      _notice.value = ControlNotice(entry.ts, text)
    }
  }

  /**
   * An empty stored token counts as signed out.
   */
  suspend fun token(): String? =
    store.state.first().token
      .takeIf { it.isNotEmpty() }
}

/** The line shown for a failed call. */
fun DropApi.ApiResponse.errorLine(): String = accountReason(status, error, message, retryAfterOf(body))
