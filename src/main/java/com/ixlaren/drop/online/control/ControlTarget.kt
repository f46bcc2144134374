package com.ixlaren.drop.online.control

import android.os.SystemClock
import androidx.work.impl.OperationImpl
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.data.JsonFileStore
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.online.RemoteResponder
import com.ixlaren.drop.online.puppyclicker
import com.ixlaren.drop.service.ServiceControlHost
import com.ixlaren.drop.toys.KnownToys
import com.ixlaren.drop.toys.ToyController
import com.ixlaren.drop.toys.ToyKind
import com.ixlaren.drop.toys.toFfi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.internal.cache.CacheStrategy
import uniffi.drop_ffi.FfiMover
import uniffi.drop_ffi.FfiMoverSource
import java.util.concurrent.atomic.AtomicLong

/**
 * Carries out the control commands a remote controller sends to this device: it checks the
 * control gates, starts and stops screen effects, drives the toys and records each act.
 */
class ControlTarget(
  val scope: CoroutineScope,
  val host: ServiceControlHost,
  val state: suspend () -> OnlineStore.OnlineState,
  val mirror: OperationImpl,
  val profiles: ProfileRepositoryImpl,
  val sessions: CacheStrategy,
  val isLocked: (Session, Long) -> Boolean,
  val sink: ControlRepository,
  val backendUrl: String,
  val fetchImage: suspend (String) -> ByteArray?,
  val onMirrorRefusal: () -> Unit,
  onFeedChange: () -> Unit,
  controller: ToyController,
  feedEnabled: () -> Boolean,
  val engineRunning: () -> Boolean = { true },
  val stopOwnedFires: suspend (String) -> Int = { 0 },
  val ruleFireOwners: () -> Map<Long, String> = { emptyMap() },
  val currentLevel: () -> Int = { 0 },
  /** Monotonic now, in ms. */
  val monoMs: () -> Long = { SystemClock.elapsedRealtime() },
  val unixMs: () -> Long = { System.currentTimeMillis() },
) {
  var bannerJob: Job? = null
  var bannerState: BannerFx? = null

  /** The effect catalog for control, reloaded at most every two seconds. */
  @Volatile
  var effectsCache: Pair<Long, List<ControlEffect>>? = null

  val _banner = MutableStateFlow<ControlBanner?>(null)
  val banner: StateFlow<ControlBanner?> = _banner.asStateFlow()

  val lock = Any()

  /** Owned effects, keyed by instance; guarded by [lock]. */
  val owned = LinkedHashMap<Long, OwnedFx>()

  /** Control session id → the owner it speaks for; guarded by [lock]. */
  val sessionOwners = LinkedHashMap<String, ControlOwner>()

  /** Screen-effect `inst` ids, starting at 2^61. */
  val nextInst = AtomicLong(1L shl 61)

  /** The wall-clock anchor for the monotonic timers, as `wall - monotonic`. */
  @Volatile
  var anchorMs = unixMs() - monoMs()

  val feed = ControlFeed(scope, sink, this::stateFrame, onFeedChange, monoMs, feedEnabled)
  val controlToys: ControlToys? = ControlToys(scope, controller, sink, unixMs)
  val ownerAct = ControlOwnerAct(host, sessions, isLocked, sink, unixMs)
  val dom = ControlDom(scope, host, profiles, ownerAct::public, { effectsCache = null })
  val notes = ControlNotes(sink, unixMs)

  private suspend fun stateFrame(watchId: String): String {
    val effects = cachedEffects()
    val session = (sessions.networkRequest as JsonFileStore).current() as Session
    val activeId = profiles.activeProfileId.first()
    val powered = engineRunning() && session.enabled
    val locked = isLocked(session, unixMs())
    val level = currentLevel()
    val profileTitle = profiles.profilesMeta.first().firstOrNull { it.id == activeId }?.title ?: ""
    val profile = profiles.current()
    val running = runningRows(effects)
    val styleIds = styles(effects, exposing = false)
    @Suppress("UNCHECKED_CAST")
    val mirrorNow = (mirror.mOperationFuture as StateFlow<ControlMirror?>).value
    val toys = if (mirrorNow != null && mirrorNow.anyToys()) {
      controlToys?.let { it.state(it.toys._state.value) }
    } else {
      null
    }
    val installed = ControlCatalog.installed(effects).map { EffectWireIds.toWire(it.id) }
    val wireIds = installed.toSet() + running.map { it.fx }
    // Only effects that are installed or running get a type and name on the wire.
    val shown = effects.filter { EffectWireIds.toWire(it.id) in wireIds }
    val effectTypes = shown.associate {
      EffectWireIds.toWire(it.id) to
        if (it.type == "labelled_censor") EffectIds.toDesktop(it.id) else EffectIds.toDesktop(it.type)
    }
    val effectNames = shown.associate { EffectWireIds.toWire(it.id) to it.name }
    val names = effects.associate { it.id to it.name }
    val triggers = profile.manualEffects.filter { RemoteResponder.remoteFirable(it) }.map {
      TriggerRow(it.id, it.name ?: it.id, ControlCatalog.fireWords(it, profile, names), ControlCatalog.triggerFx(it))
    }
    val frame = ControlStateFrame(
      watchId, powered, locked, level, profileTitle, running, installed, effectTypes, effectNames, styleIds, triggers,
      toys,
    )
    return buildJsonObject {
      put("type", "control_state")
      put("watch_id", watchId)
      put("powered", powered)
      put("locked", locked)
      put("level", level)
      put("profile", profileTitle)
      putJsonArray("running") { running.forEach { add(it.json()) } }
      putJsonArray("installed") { frame.installed.forEach { add(it) } }
      if (effectTypes.isNotEmpty()) put("effect_types", ControlStateFrame.sortedObject(effectTypes))
      if (effectNames.isNotEmpty()) put("effect_names", ControlStateFrame.sortedObject(effectNames))
      putJsonArray("styles") { frame.styles.forEach { add(it) } }
      putJsonArray("triggers") { triggers.forEach { add(it.json()) } }
      if (toys != null) put("toys", toys)
    }.toString()
  }

  suspend fun cachedEffects(): List<ControlEffect> {
    val now = monoMs()
    effectsCache?.let { (at, list) -> if (now - at < 2_000) return list }
    return host.effects().also { effectsCache = now to it }
  }

  /** Clear every screen effect it started that is still running. */
  fun clearAll() {
    dropBanner()
    val ids: List<Long>
    synchronized(lock) {
      ids = owned.keys.toList()
      owned.clear()
    }
    if (ids.isEmpty()) return
    scope.launch { ids.forEach { host.stopInstance(it) } }
  }

  /** Drop the banner. Returns whether one was showing. Locks, so it is safe from any thread. */
  fun dropBanner(): Boolean =
    synchronized(lock) {
      val was = bannerState != null
      bannerState = null
      bannerJob?.cancel()
      bannerJob = null
      _banner.value = null
      was
    }

  /** The effects-on gate for a fire: the engine must run and the session must be on. `null` means proceed. */
  suspend fun fireRefusal(): Pair<Int, JsonObject>? {
    if (engineRunning() && ((sessions.networkRequest as JsonFileStore).current() as Session).enabled) {
      return null
    }
    return 409 to ControlGates.err("session_off", "effects session is not active")
  }

  suspend fun handle(op: String, msg: JsonObject, source: CallSource): Pair<Int, JsonObject>? {
    return when (op) {
      "ToyAct" -> toyAct(msg, source)
      "ListControl" -> listControl()
      "ShowMessage" -> {
        val control = source as? CallSource.Control ?: return ControlGates.refusal(403, "control_disabled")
        refusal(control, Need.Full) ?: showMessage(msg, control.owner)
      }
      "TriggerControlEffect" -> {
        val control = source as? CallSource.Control ?: return ControlGates.refusal(403, "control_disabled")
        refusal(control, Need.Full) ?: triggerEffect(msg, control.owner)
      }
      "ShowImage" -> {
        val control = source as? CallSource.Control ?: return ControlGates.refusal(403, "control_disabled")
        refusal(control, Need.Images) ?: showImage(msg, control.owner)
      }
      "StopEffect" -> {
        val control = source as? CallSource.Control ?: return ControlGates.refusal(403, "control_disabled")
        refusal(control, Need.Full) ?: stopEffect(msg, control.owner)
      }
      // Read-only automations, for a dom among friends only.
      "GetAutomations" -> {
        val control = source as? CallSource.Control ?: return ControlGates.refusal(403, "control_disabled")
        refusal(control, Need.Triggers)?.let { return it }
        if (!control.dom || control.owner.via != "friend" || control.audience != "friends") {
          ControlGates.refusal(403, "control_disabled")
        } else {
          dom.automations()
        }
      }
      "OwnerAct" -> {
        val from = msg["source"] as? JsonObject
        if (from == null || from.string("kind") != "owner") {
          ControlGates.refusal(403, "control_disabled")
        } else {
          val act = msg["act"] as? JsonObject
          if (act == null) {
            ControlOwnerAct.refuse(400, "bad_act", "missing act")
          } else {
            when (act.string("cmd")) {
              "power" -> ownerAct.power(from.string("name") ?: "", act)
              "public" ->
                if (ControlOwnerAct.on(act) != null) {
                  ControlOwnerAct.refuse(409, "public_failed", "their phone app has no public sessions")
                } else {
                  ControlOwnerAct.refuse(400, "bad_act", "on must be true or false")
                }
              else -> ControlOwnerAct.refuse(400, "bad_act", "cmd must be power or public")
            }
          }
        }
      }
      "StopControlSession" -> stopSession(msg, source)
      // The dom's writes, for a dom among friends only.
      "DomAct" -> {
        val control = source as? CallSource.Control ?: return ControlGates.refusal(403, "control_disabled")
        refusal(control, Need.Triggers)?.let { return it }
        if (!control.dom || control.owner.via != "friend" || control.audience != "friends") {
          return ControlGates.refusal(403, "control_disabled")
        }
        val note: (String, String) -> Unit = { kind, detail -> notes.act(kind, control.owner, detail) }
        val act = msg["act"] as? JsonObject ?: JsonObject(emptyMap())
        when (act.string("cmd")) {
          "delete_rule" -> dom.deleteRule(act, note)
          "market_install" -> {
            val rulesetId = ControlGates.domId(act.string("id"))
            when {
              rulesetId == null -> ControlDom.refuse(400, "bad_act", "missing id")
              rulesetId.isEmpty() || rulesetId.length > 64 ||
                !rulesetId.all { (it.isLetterOrDigit() && it.code < 0x80) || it == '-' || it == '_' } ->
                ControlDom.refuse(400, "bad_act", "id isn't a listing id")
              listOf("update", "custom", "copy_name").any { act[it] != null && act[it] !is JsonNull } ->
                ControlDom.refuse(400, "bad_act", "a dom can't update or pick parts of a listing")
              else -> {
                // The guard and the flag in one step, so two requests can't both pass it.
                val busy = synchronized(dom) {
                  if (dom.installing) {
                    true
                  } else {
                    dom.installing = true
                    false
                  }
                }
                if (busy) {
                  ControlDom.refuse(409, "install_busy", "their app is already installing something")
                } else {
                  val merge = ControlDom.flag("merge", act)
                  val sequence = ControlDom.flag("sequence", act)
                  dom.scope.launch { dom.installListing(note, rulesetId, merge, sequence) }
                  note("install", "started an install from the marketplace")
                  200 to buildJsonObject { put("ok", true); put("accepted", true) }
                }
              }
            }
          }
          "public" -> dom.public(act)
          "switch_profile" -> dom.switchProfile(act, note)
          "delete_effect_set" -> dom.deleteSet(act, note)
          "install_bundle" -> dom.installBundle(act, note)
          else -> ControlDom.refuse(403, "not_allowed", "that isn't something a dom can do")
        }
      }
      else -> null
    }
  }

  suspend fun listControl(): Pair<Int, JsonObject> {
    val level = state().puppyclicker.level
    if (level != "triggers" && level != "full") {
      onMirrorRefusal()
      return 403 to ControlGates.err("control_disabled", "PuppyClicker is off for this Sub Control account")
    }
    return 200 to listControlBody()
  }

  suspend fun listControlBody(): JsonObject {
    val effects = cachedEffects()
    val profile = profiles.current()
    val styleIds = styles(effects, exposing = true)
    val names = effects.associate { it.id to it.name }
    val body = buildJsonObject {
      putJsonArray("triggers") {
        profile.manualEffects.filter { RemoteResponder.remoteFirable(it) }.forEach {
          add(
            TriggerRow(it.id, it.name ?: it.id, ControlCatalog.fireWords(it, profile, names), ControlCatalog.triggerFx(it))
              .json(),
          )
        }
      }
      putJsonArray("effects") {
        ControlCatalog.installed(effects).forEach {
          addJsonObject { put("id", EffectWireIds.toWire(it.id)); put("name", it.name) }
        }
      }
      putJsonArray("styles") { styleIds.forEach { add(it) } }
    }
    @Suppress("UNCHECKED_CAST")
    val mirrorNow = (mirror.mOperationFuture as StateFlow<ControlMirror?>).value
    if (mirrorNow != null && mirrorNow.toysFor("puppyclicker")) {
      val toys = controlToys
      if (toys != null) {
        val snapshot = toys.toys._state.value
        val known = KnownToys.parse(toys.toys.current.toysKnown)
        val caps = toys.toys._caps.value
        val shock = toys.toys.shock()
        // Per kind: the toys that can do it, and whether one is connected now.
        val kinds = ToyKind.entries.mapNotNull { kind ->
          val connected = snapshot.devices.filter { it.connected && it.kinds.contains(kind) }
          val toyNames = (connected.map { it.name } + known.filter { it.kinds.contains(kind.wire) }.map { it.name })
            .distinct()
          if (toyNames.isEmpty()) null else Triple(kind, toyNames, connected.isNotEmpty())
        }
        val toysBody = if (kinds.isEmpty() && shock == null) {
          null
        } else {
          buildJsonObject {
            putJsonArray("kinds") {
              kinds.forEach { (kind, toyNames, live) ->
                addJsonObject {
                  put("kind", kind.wire)
                  putJsonArray("names") { toyNames.forEach { add(it) } }
                  put("connected", live)
                }
              }
            }
            if (shock != null) {
              putJsonObject("shock") {
                put("name", shock.name)
                put("max", caps.shock)
                put("max_ms", caps.shockMs)
              }
            }
          }
        }
        if (toysBody != null) return JsonObject(body + ("toys" to toysBody))
      }
    }
    return body
  }

  /** Records a rule act in the control log, attributed to whoever asked for it. */
  fun noteRuleAct(op: String, source: CallSource, msg: JsonObject, detail: String) {
    val sink = notes.sink
    val now = notes.unixMs()
    when (source) {
      is CallSource.Control -> notes.act(op, source.owner, detail)

      is CallSource.Friend -> {
        val owner = source.owner
        if (owner != null) {
          notes.act(op, owner, detail)
        } else {
          sink.record(ControlLogEntry(now, op, "friend", ControlNotes.sourceName(msg), detail))
        }
      }

      CallSource.Api -> sink.record(ControlLogEntry(now, op, "api", "", detail))

      CallSource.Other -> {
        val kind = (msg["source"] as? JsonObject)?.string("kind") ?: "api"
        sink.record(ControlLogEntry(now, op, kind, ControlNotes.sourceName(msg), detail))
      }
    }
  }

  /** Own `inst` as one of this service's screen effects. Returns the start time for the caller's `ends`. */
  fun own(inst: Long, owner: ControlOwner, name: String): Long {
    val now = monoMs()
    synchronized(lock) { owned[inst] = OwnedFx(now, owner, name) }
    return now
  }

  /** The control gate for a command: mirror readiness, pause, level and image permission. `null` means proceed. */
  suspend fun refusal(control: CallSource.Control, need: Need): Pair<Int, JsonObject>? {
    val online = state()
    val audience = control.audience
    @Suppress("UNCHECKED_CAST")
    val mirrorNow = if (audience == "puppyclicker") {
      ControlMirror(
        "nothing", false, false, false, "nothing", false, false, false,
        online.puppyclickerLevel, online.controlPausedUntil, false, false, false, false, false, false,
        "nothing", false, false,
      )
    } else {
      (mirror.mOperationFuture as StateFlow<ControlMirror?>).value
    }
    val nowSec = unixMs() / 1000
    val gate: Pair<Int, String>? = if (mirrorNow == null) {
      409 to "control_unready"
    } else {
      val pausedUntil = mirrorNow.pausedUntil
      if (pausedUntil != null && pausedUntil.toLong() > nowSec) {
        403 to "control_disabled"
      } else {
        val level = mirrorNow.levelFor(audience)
        if (level != "full" && (level != "triggers" || need != Need.Triggers)) {
          403 to "control_disabled"
        } else if (need == Need.Images && (audience != "friends" || !mirrorNow.friendsImages)) {
          403 to "images_off"
        } else {
          null
        }
      }
    }
    val (status, code) = gate
      ?: (if (need == Need.Images && control.owner.via != "friend") 403 to "images_off" else null)
      ?: return null
    if (code == "control_unready" || code == "control_disabled" && audience == "puppyclicker") {
      onMirrorRefusal()
    }
    return ControlGates.refusal(status, code)
  }

  suspend fun runningRows(effects: List<ControlEffect>): List<RunningRow> {
    val screen = host.running()
    val live = screen.map { it.inst }.toSet()
    val now = monoMs()
    val fires = ruleFireOwners()
    val ownedNow: HashMap<Long, OwnedFx>
    val bannerNow: BannerFx?
    val fireOwners: Map<Long, ControlOwner>
    synchronized(lock) {
      owned.entries.removeAll { it.key !in live && it.value.at < now }
      ownedNow = HashMap(owned)
      bannerNow = bannerState
      fireOwners = fires.mapNotNull { (inst, sessionId) -> sessionOwners[sessionId]?.let { inst to it } }.toMap()
    }
    val names = effects.associate { it.id to it.name }
    val anchor = anchorMs
    val rows = screen.map { e ->
      val fx = ownedNow[e.inst]
      RunningRow(
        e.inst.toString(),
        EffectWireIds.toWire(e.effectId),
        fx?.name ?: names[e.effectId] ?: e.effectId,
        fx?.owner ?: fireOwners[e.inst],
        anchor + e.startedMs,
        e.endsMs?.let { it.toLong() + anchor },
      )
    }.toMutableList()
    // The banner reports under its fixed synthetic instance id.
    if (bannerNow != null) {
      rows.add(
        RunningRow(
          "9223372036854775802", "banner", "Message", bannerNow.owner,
          anchor + bannerNow.startedMs, anchor + bannerNow.endsMs,
        ),
      )
    }
    return rows.sortedWith(compareBy { it.startedMs })
  }

  suspend fun showBanner(text: String, owner: ControlOwner): Pair<Int, JsonObject> {
    if (ServiceControlHost.readyOverlay() == null) {
      return 503 to ControlGates.err("banner_unavailable", "the screen can't show a banner right now")
    }
    val now = monoMs()
    val ends = now + 12_000L
    val fx = BannerFx(owner, now, ends)
    synchronized(lock) {
      bannerJob?.cancel()
      bannerState = fx
      _banner.value = ControlBanner(owner.name, text, anchorMs + ends)
      bannerJob = scope.launch {
        delay(ends - now)
        synchronized(lock) {
          if (bannerState === fx) {
            bannerState = null
            bannerJob = null
            _banner.value = null
          }
        }
      }
    }
    return 200 to buildJsonObject { put("ok", true); put("inst", "9223372036854775802") }
  }

  suspend fun showFlash(
    text: String,
    flashMs: Long?,
    owner: ControlOwner,
    effects: List<ControlEffect>,
  ): Pair<Int, JsonObject> {
    fireRefusal()?.let { return it }
    val effect = styleEffect("flash", effects)
    effect?.block?.let { return blockRefusal(it) }
    val inst = nextInst.getAndIncrement()
    if (host.startFlash(inst, text, flashMs) == null) return screenUnavailable()
    own(inst, owner, effect?.name ?: "Flash text")
    return 200 to buildJsonObject { put("ok", true); put("inst", inst.toString()) }
  }

  suspend fun showImage(msg: JsonObject, owner: ControlOwner): Pair<Int, JsonObject> {
    // https anywhere, or http only while the backend itself is http.
    val url = msg.string("url") ?: ""
    if (!url.startsWith("https://") && !(url.startsWith("http://") && backendUrl.startsWith("http://"))) {
      return 400 to ControlGates.err("bad_image", "that isn't an image this app can show")
    }
    val holdMs = ControlGates.durationMs(msg, 3600L) ?: 10_000L
    val bytes = fetchImage(url)
      ?: return 502 to ControlGates.err("image_fetch_failed", "couldn't fetch the image")
    fireRefusal()?.let { return it }
    val inst = nextInst.getAndIncrement()
    when (host.startImage(inst, bytes, holdMs).ordinal) {
      0 -> Unit

      1 -> return 400 to ControlGates.err("bad_image", "that isn't an image this app can show")

      2 -> return screenUnavailable()

      else -> throw NoWhenBranchMatchedException()
    }
    val startedMs = own(inst, owner, "Custom Image")
    notes.act("image", owner, "")
    // `ends` is wall-clock.
    return 200 to buildJsonObject {
      put("ok", true)
      put("inst", inst.toString())
      put("ends", anchorMs + startedMs + holdMs)
    }
  }

  /** `message`: sanitize and bound the text, pick the style (default `banner`), and route it. */
  suspend fun showMessage(msg: JsonObject, owner: ControlOwner): Pair<Int, JsonObject> {
    val raw = msg.string("text") ?: ""
    val cleaned = buildString { raw.forEach { if (!it.isISOControl()) append(it) } }
    val joined = ControlGates.WHITESPACE.split(cleaned).filter { it.isNotEmpty() }.joinToString(" ")
    val text = when {
      joined.isEmpty() -> null
      joined.codePointCount(0, joined.length) > 240 -> joined.substring(0, joined.offsetByCodePoints(0, 240))
      else -> joined
    } ?: return 400 to ControlGates.err("bad_message", "nothing to show")

    val kind = msg.string("style") ?: "banner"
    val effects = host.effects()
    if (kind !in styles(effects, exposing = false)) {
      return 404 to ControlGates.err("style_unavailable", "that style is not available here")
    }
    if (!((sessions.networkRequest as JsonFileStore).current() as Session).enabled) {
      return 409 to ControlGates.err("session_off", "effects session is not active")
    }
    // Write-lines shows at most 64 code points.
    val stored = if (kind == "write_lines" && text.codePointCount(0, text.length) > 64) {
      text.substring(0, text.offsetByCodePoints(0, 64)).trimEnd()
    } else {
      text
    }
    val result = when (kind) {
      "banner" -> showBanner(text, owner)

      "write_lines" -> {
        val times = (msg["times"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
          ?.takeIf { it > 0L }
          ?.let { minOf(it, 10L).toInt() }
        showWriteLines(stored, times, owner, effects)
      }

      else -> {
        val flashMs = (msg["flash_ms"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
          ?.coerceIn(100L, 2000L)
        showFlash(text, flashMs, owner, effects)
      }
    }
    if (result.first == 200) notes.act("message", owner, stored)
    return result
  }

  suspend fun showWriteLines(
    text: String,
    times: Int?,
    owner: ControlOwner,
    effects: List<ControlEffect>,
  ): Pair<Int, JsonObject> {
    fireRefusal()?.let { return it }
    val effect = styleEffect("write_lines", effects)
    effect?.block?.let { return blockRefusal(it) }
    val id = nextInst.getAndIncrement()
    if (!host.startWriteLines(id, text, times)) return screenUnavailable()
    own(id, owner, effect?.name ?: "Write lines")
    return 200 to buildJsonObject { put("ok", true); put("inst", id.toString()) }
  }

  /** Refreshes the wall-clock anchor and tells the feed the socket is up. */
  internal fun socketUp(send: (String) -> Boolean) {
    anchorMs = unixMs() - monoMs()
    feed.inbox.trySend(ControlFeed.Event.Up(send))
  }

  suspend fun stopEffect(msg: JsonObject, owner: ControlOwner): Pair<Int, JsonObject> {
    val inst = msg.string("inst")
      ?.takeIf { it.length in 1..19 && it.all { c -> c.isDigit() } }
      ?.toLongOrNull()
      ?: return ControlGates.badRequest("inst")
    var name = ""
    val fx = synchronized(lock) { owned.remove(inst) }
    val stopped: Boolean
    if (fx != null) {
      name = fx.name
      host.stopInstance(inst)
      stopped = true
    } else if (inst == 9223372036854775802L && dropBanner()) {
      name = "Message"
      stopped = true
    } else {
      val effect = host.running().firstOrNull { it.inst == inst }
      name = if (effect == null) {
        ""
      } else {
        cachedEffects().firstOrNull { it.id == effect.effectId }?.name ?: effect.effectId
      }
      stopped = host.stopInstance(inst)
    }
    if (stopped) notes.act("stop", owner, name)
    return 200 to buildJsonObject { put("ok", true); put("stopped", stopped) }
  }

  /** Clear every running effect owned by an ended control session, its banner included. */
  suspend fun stopSession(
    msg: JsonObject,
    source: CallSource,
  ): Pair<Int, JsonObject> {
    if (source !is CallSource.Control) return ControlGates.refusal(403, "control_disabled")
    val sessionId = msg.string("control_session_id") ?: ""
    if (sessionId.isEmpty()) return ControlGates.badRequest("control_session_id")
    val victims: List<Long>
    synchronized(lock) {
      victims = owned.filterValues { it.owner.controlSessionId == sessionId }.keys.toList()
      victims.forEach { owned.remove(it) }
    }
    for (inst in victims) host.stopInstance(inst)
    var cleared = victims.size
    cleared += stopOwnedFires(sessionId)
    val ownsBanner = synchronized(lock) { bannerState?.owner?.controlSessionId == sessionId }
    if (ownsBanner && dropBanner()) cleared++
    val owner = source.owner
    sink.record(ControlLogEntry(unixMs(), "ended", owner.via, owner.name, "$cleared stopped", owner.viewerId))
    return 200 to buildJsonObject { put("ok", true); put("stopped", cleared) }
  }

  /** `toy_act`: set a toy kind's level, shock, or stop. */
  suspend fun toyAct(
    msg: JsonObject,
    src: CallSource,
  ): Pair<Int, JsonObject> {
    val c = src as? CallSource.Control ?: return ControlGates.refusal(403, "control_disabled")
    val toys = controlToys ?: return 409 to ControlGates.err("no_toys", "no toy is connected for that")
    // A stop of the caller's own toys needs no gate.
    val own = ((msg["source"] as? JsonObject)?.get("own") as? JsonPrimitive)?.content == "true"
    if (own && msg.string("act") == "stop") return toys.stop(c.owner, true)
    refusal(c, Need.Triggers)?.let { return it }
    @Suppress("UNCHECKED_CAST")
    val mirrorNow = (mirror.mOperationFuture as StateFlow<ControlMirror?>).value
    if (mirrorNow == null) onMirrorRefusal()
    val premium = state().premium
    val act = msg.string("act")
    if (act !in ControlToys.ACTS) return ControlGates.badRequest("act")
    if (mirrorNow == null) return ControlGates.refusal(409, "control_unready")
    if (!mirrorNow.toysFor(c.audience)) {
      return 403 to ControlGates.err("toys_off", "toys are off for this audience")
    }
    if (act == "shock") {
      val audience = c.audience
      val pain = mirrorNow.toysFor(audience) &&
        when (audience) {
          "friends" -> mirrorNow.friendsPain
          "link" -> mirrorNow.linkPain
          "discord" -> mirrorNow.discordPain
          "puppyclicker" -> mirrorNow.puppyclickerPain
          else -> false
        }
      if (!pain) return 403 to ControlGates.err("pain_off", "shocks are off for this audience")
    }
    // Only `stop` is allowed without premium.
    if (act != "stop" && !premium) {
      return 403 to ControlGates.err("patreon_required", "toys need Sub Control Mobile on the target")
    }
    if (act == "shock") return toys.shock(msg, c.owner)
    if (act != "set") return toys.stop(c.owner, false)

    val owner = c.owner
    val kind = ToyKind.ofWire(msg.string("kind")) ?: return ControlGates.badRequest("kind")
    val requested = msg.long("level")?.takeIf { it in 0L..100L }?.toInt() ?: return ControlGates.badRequest("level")
    val snapshot = toys.toys._state.value
    val kindState = snapshot.kind(kind) ?: return ControlToys.noToys()
    toys.locked()?.let { return it }
    val level = minOf(requested, toys.toys._caps.value.of(kind))
    val mover = ControlToys.mover(owner)
    val controller = toys.toys
    val engine = controller.engine
    if (engine != null) {
      controller.audiences[mover.id] = c.audience
      val moverSource = when (mover.source.ordinal) {
        0 -> FfiMoverSource.YOU
        1 -> FfiMoverSource.FRIEND
        2 -> FfiMoverSource.LINK
        3 -> FfiMoverSource.DISCORD
        4 -> FfiMoverSource.PUPPY_CLICKER
        else -> throw NoWhenBranchMatchedException()
      }
      engine.hub.setLive(kind.toFfi(), level.coerceIn(0, 100).toUByte(), FfiMover(mover.id, mover.name, moverSource))
      val toast = "${mover.name} is using your toys"
      // Announce each mover once.
      val first = synchronized(controller.announced) { controller.announced.add(mover.id) }
      if (first) controller._toasts.tryEmit(toast)
      controller.nudge()
    }
    val from = kindState.live
    synchronized(toys.bursts) {
      val key = owner.viewerId to kind
      val burst = toys.bursts.getOrPut(key) { ControlToys.Burst(owner, kind, from, level) }
      burst.to = level
      burst.job?.cancel()
      burst.job = toys.scope.launch { toys.runBurst(burst, owner, kind, key) }
    }
    val kinds = snapshot.kinds.map { ks ->
      if (ks.kind == kind) {
        ks.copy(
          level = maxOf(level, ks.floor),
          live = level,
          mover = mover,
          movers = listOf(mover) + ks.movers.filter { it.id != mover.id },
        )
      } else {
        ks
      }
    }
    return toys.ok(snapshot.copy(kinds = kinds))
  }

  suspend fun triggerEffect(
    msg: JsonObject,
    owner: ControlOwner,
  ): Pair<Int, JsonObject> {
    val effectId = msg.string("effect_id") ?: ""
    if (effectId.isEmpty()) return ControlGates.badRequest("effect_id")
    val effects = host.effects()
    val installed = ControlCatalog.installed(effects).firstOrNull { EffectWireIds.toWire(it.id) == effectId }
      ?: return 404 to ControlGates.err("effect_unavailable", "effect unavailable")
    val holdMs = ControlGates.durationMs(msg, 86400L)
    fireRefusal()?.let { return it }
    installed.block?.let { return blockRefusal(it) }
    val id = nextInst.getAndIncrement()
    if (!host.startEffect(id, installed.id, holdMs)) return screenUnavailable()
    val startedMs = own(id, owner, installed.name)
    val duration = holdMs?.let { " \u00b7 " + ControlCatalog.fmtDur(it) }
    notes.act("effect", owner, installed.name + (duration ?: ""))
    return 200 to buildJsonObject {
      put("ok", true)
      put("inst", id.toString())
      put("ends", holdMs?.let { JsonPrimitive(anchorMs + startedMs + it) } ?: JsonNull)
    }
  }

  companion object {
    @JvmStatic
    fun blockRefusal(block: FireBlock): Pair<Int, JsonObject> {
      val body = when (block.ordinal) {
        0 -> ControlGates.err("high_risk_disabled", "high risk effects are disabled on the target account")
        1 -> ControlGates.err("not_remotely_fireable", "that effect can only be fired on the device it runs on")
        2 -> ControlGates.err("unlock_unavailable", "the target device can't type into an unlock cover")
        else -> throw NoWhenBranchMatchedException()
      }
      return 403 to body
    }

    @JvmStatic
    fun screenUnavailable(): Pair<Int, JsonObject> =
      503 to ControlGates.err("screen_unavailable", "the screen can't show effects right now")

    @JvmStatic
    fun styleEffect(wireId: String, effects: List<ControlEffect>): ControlEffect? =
      effects.firstOrNull { it.id == EffectIds.toAndroid(wireId) }

    /** The message styles this device can show; `exposing` also leaves out blocked ones. */
    @JvmStatic
    fun styles(effects: List<ControlEffect>, exposing: Boolean): List<String> =
      ControlWire.STYLES.filter { style ->
        style == "banner" ||
          styleEffect(style, effects).let { it != null && it.available && !(exposing && it.block != null) }
      }
  }
}
