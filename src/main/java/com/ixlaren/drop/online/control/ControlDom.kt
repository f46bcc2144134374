package com.ixlaren.drop.online.control

import android.util.Log
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.service.ServiceControlHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Handles a dom's remote-control requests against the owner's profiles.
 *
 * Every request returns an HTTP status and a JSON body rather than throwing. A delete is only reported
 * as done once a fresh read of the profile shows that the rule or sequence is really gone.
 */
class ControlDom(
  val scope: CoroutineScope,
  private val host: ServiceControlHost,
  private val profiles: ProfileRepositoryImpl,
  private val public_: () -> Unit,
  private val effects: suspend () -> List<ControlEffect>,
) {
  /** The outcome of the last install or failed switch, reported under "market" by [automations]. */
  @Volatile var last: Pair<String, Boolean>? = null   // message, isError
    private set

  @Volatile var installing = false

  // -- the reads --

  suspend fun automations(): Pair<Int, JsonObject> {
    val activeId = profiles.activeProfileId.first()
    val metas = profiles.profilesMeta.first()

    val names = effects()
    // Each effect is listed under its own id and under its wire id.
    val effectNames = names.flatMap { listOf(it.id to it.name, EffectWireIds.toWire(it.id) to it.name) }.toMap()

    // Read once so "error" and "last" below come from the same pair even if an install finishes
    // mid-build; at most one of them is non-null.
    val lastNow = last
    val body = buildJsonObject {
      put("ok", true)
      put("profile_id", activeId)
      put("profile_title", metas.firstOrNull { it.id == activeId }?.displayTitle() ?: "")
      put("profile", DropJson.encodeToJsonElement(Profile.serializer(), profiles.current()))
      put("effect_names", buildJsonObject { effectNames.forEach { (id, name) -> put(id, name) } })
      putJsonArray("profiles") {
        metas.forEach { meta ->
          add(buildJsonObject {
            put("id", meta.id)
            put("title", meta.displayTitle())
            put("active", meta.id == activeId)
          })
        }
      }
      putJsonObject("market") {
        put("busy", installing)
        put("error", lastNow?.takeIf { it.second }?.first?.let { JsonPrimitive(it) } ?: JsonNull)
        put("last", lastNow?.takeIf { !it.second }?.first?.let { JsonPrimitive(it) } ?: JsonNull)
      }
    }
    // Refuse a reply larger than 512 KB.
    if (body.toString().toByteArray().size > 524288) {
      return refuse(413, "too_big", "the profile is too large to send")
    }
    return 200 to body
  }

  // -- the automations write --

  suspend fun deleteRule(body: JsonObject, log: (kind: String, message: String) -> Unit): Pair<Int, JsonObject> {
    val ruleId = ControlGates.domId(string("rule", body)) ?: return refuse(400, "bad_act", "missing rule")
    // An absent or JSON-null level means the manual triggers. Otherwise it must be an unquoted
    // whole number from 0 to Int.MAX_VALUE, so "2" in quotes or -1 is a 400.
    val level = body["level"].let { el ->
      if (el == null || el is JsonNull) null
      else (el as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull?.takeIf { it in 0L..Int.MAX_VALUE.toLong() }?.toInt()
        ?: return refuse(400, "bad_act", "level must be an index or null")
    }
    val profile = profiles.current()
    // This check also covers a level index past the end, which gives a 404. It guarantees that the
    // first{} and levels[level] lookups below cannot throw.
    if (!hasRule(profile, level, ruleId)) {
      return refuse(404, "not_found", "that rule isn't there any more")
    }
    val rule = if (level == null) profile.manualEffects.first { it.id == ruleId } else profile.levels[level].rules.first { it.id == ruleId }
    // A rule without a name is logged by its id.
    val name = rule.name ?: rule.id
    val levelName = if (level == null) "manual triggers" else profile.levels[level].name
    if (host.deleteRule(level, ruleId).isFailure) {
      return refuse(409, "delete_failed", "their app refused the delete")
    }
    // Even after the host reports success, a fresh read decides whether the rule is gone.
    if (hasRule(profiles.current(), level, ruleId)) {
      return refuse(409, "delete_failed", "their app refused the delete")
    }
    log("delete", "deleted $name from $levelName")
    return ok()
  }

  suspend fun deleteSet(body: JsonObject, log: (kind: String, message: String) -> Unit): Pair<Int, JsonObject> {
    val setId = ControlGates.domId(string("set", body)) ?: return refuse(400, "bad_act", "missing set")
    val profile = profiles.current()
    if (!profile.effectSets.containsKey(setId)) {
      return refuse(404, "not_found", "that sequence isn't there any more")
    }
    // Anything that still runs this sequence blocks the delete; the sequence's own manual card doesn't count.
    val ownKey = "set:$setId"
    fun uses(steps: List<*>): Boolean = steps.any { it == ownKey }
    val referrers = buildList {
      profile.levels.forEachIndexed { i, lvl ->
        lvl.rules.filter { uses(it.steps) }.forEach { add("level $i rule ${it.id}") }
      }
      profile.manualEffects.filter { it.id != ownKey && uses(it.steps) }.forEach { add("manual effect ${it.id}") }
      // A sequence that lists itself among its own steps doesn't block its own delete.
      profile.effectSets.filter { (id, steps) -> id != setId && uses(steps) }.forEach { (id, _) -> add("set $id") }
    }
    if (referrers.isNotEmpty()) {
      return refuse(409, "referenced", "used by " + referrers.joinToString(", "))
    }
    if (host.deleteEffectSet(setId).isFailure) {
      return refuse(409, "delete_failed", "their app refused the delete")
    }
    // The same fresh-read check as in deleteRule; a reported success alone isn't trusted.
    if (profiles.current().effectSets.containsKey(setId)) {
      return refuse(409, "delete_failed", "their app refused the delete")
    }
    log("delete", "deleted the $setId sequence")
    return ok()
  }

  /** Public sessions: this phone app has none, so any valid request is refused. */
  fun public(body: JsonObject): Pair<Int, JsonObject> =
    if (ControlOwnerAct.on(body) != null) {
      refuse(409, "public_failed", "their phone app has no public sessions")
    } else {
      refuse(400, "bad_act", "on must be true or false")
    }

  // -- the profile follows the dom --

  suspend fun switchProfile(body: JsonObject, log: (kind: String, message: String) -> Unit): Pair<Int, JsonObject> {
    val id = ControlGates.domId(string("id", body)) ?: return refuse(400, "bad_act", "missing id")
    val meta = profiles.profilesMeta.first().firstOrNull { it.id == id }
      ?: return refuse(404, "not_found", "they don't have that profile")
    val activeId = profiles.activeProfileId.first()
    // Switching to the profile that is already active is a no-op success. The host isn't called,
    // nothing is logged and last is left alone.
    if (activeId == id) return ok()
    // fold is inline, so the return in onFailure leaves switchProfile. A successful switch doesn't
    // touch last.
    host.switchProfile(id).fold(
      onSuccess = { log("switch", "switched to ${meta.displayTitle()}") },
      onFailure = {
        last = (it.message ?: "the switch didn't happen") to true
        return refuse(409, "switch_failed", it.message ?: "the switch didn't happen")
      },
    )
    return ok()
  }

  /**
   * Installs a marketplace listing in the background. Accepted at once; the result lands in [last]
   * for the next poll.
   */
  fun marketInstall(body: JsonObject, log: (kind: String, message: String) -> Unit): Pair<Int, JsonObject> {
    val id = string("id", body)?.takeIf { it.isNotBlank() }
      ?: return refuse(400, "bad_act", "missing id")
    val merge = flag("merge", body)
    val sequence = flag("open", body)
    // Set before launching so a poll straight after this reply already sees busy.
    installing = true
    scope.launch {
      // installListing's own failure and any exception it throws both end up in onFailure. A null
      // success message is reported as "Installed".
      val outcome = runCatching { host.installListing(id, merge, sequence) }
        .getOrElse { Result.failure(it) }
        .fold(
          onSuccess = { (it ?: "Installed") to false },
          onFailure = { cause ->
            Log.w("ControlDom", "dom install failed", cause)
            "couldn't install from the marketplace: " + (cause.message ?: "the download failed") to true
          },
        )
      // last is written before installing is cleared. A poll that sees busy false therefore also
      // sees this outcome.
      last = outcome
      installing = false
      log("install", outcome.first)
    }
    return ok()
  }

  /** Installs a profile file sent in the request, merging it into the current one when "merge" is set. */
  suspend fun installBundle(body: JsonObject, log: (kind: String, message: String) -> Unit): Pair<Int, JsonObject> {
    val bundle = body["bundle"] as? JsonObject ?: return refuse(400, "bad_act", "bundle must be a profile file")
    // The size limit is checked on the re-encoded JSON's UTF-8 bytes; 524288 is 512 × 1024.
    val text = bundle.toString()
    if (text.toByteArray().size > 524288) {
      return refuse(413, "too_big", "the profile is larger than 512 KB")
    }
    val merge = flag("merge", body)
    val result = host.installBundle(text, merge)
    return result.fold(
      onSuccess = {
        last = (it ?: "installed a profile") to false
        log("install", it ?: "installed a profile")
        200 to buildJsonObject {
          put("ok", true)
          put("message", it)
        }
      },
      onFailure = {
        val message = it.message ?: "the install didn't happen"
        last = message to true
        refuse(409, "install_failed", message)
      },
    )
  }

  companion object {
    /** A boolean field of the request; anything missing, quoted or not a boolean counts as false. */
    fun flag(key: String, body: JsonObject): Boolean =
      (body[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false

    private fun hasRule(profile: Profile, level: Int?, ruleId: String): Boolean {
      // An out-of-range level counts as the rule not being there.
      val rules = if (level == null) profile.manualEffects else profile.levels.getOrNull(level)?.rules ?: return false
      return rules.any { it.id == ruleId }
    }

    private fun ok(): Pair<Int, JsonObject> = 200 to buildJsonObject { put("ok", true) }

    fun refuse(status: Int, kind: String, message: String): Pair<Int, JsonObject> = status to ControlGates.err(kind, message)
  }
}
