package com.ixlaren.drop.online

import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.engine.EngineRuntime
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.service.EngineGateway
import com.ixlaren.drop.core.service.FireLog
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.online.control.CallSource
import com.ixlaren.drop.online.control.ControlOwner
import com.ixlaren.drop.online.control.ControlSnapshot
import com.ixlaren.drop.online.control.ControlTarget
import com.ixlaren.drop.online.control.Need

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

import com.ixlaren.drop.data.SessionRepositoryImpl

/**
 * Answers the remote RPC methods this app supports. Each method is authorized by the
 * caller's [Caller] class, derived from the request's `source`:
 *  - first-party callers (friend or first-party API) are allowed;
 *  - Control Sessions are checked by the control target for the trigger capability;
 *  - PuppyClicker callers are checked against the mirrored level and pause;
 *  - legacy callers need PuppyClicker access enabled.
 *
 *  - **ListRules** — every manual rule that is structurally remote-fireable
 *    ([zzf.remoteFirable]).
 *  - **TriggerRule** — fires `EngineEvent.Manual` into the live session, else 409
 *    `session_off`.
 *  - **StopRule** — stops one rule by id.
 *  - **ClearEffects** — `StopAllEffects` into the session plus a clear of the control target.
 *
 * State is read live from [state] each call.
 */
class RemoteResponder(
    /** The online state: its `puppyclicker` mirror and `puppyclickerEnabled` flag gate
     * PuppyClicker and legacy callers. */
    val state: suspend () -> OnlineStore.OnlineState,
    /** Read from, never written: rules come from the active profile. */
    val profiles: ProfileRepositoryImpl,
    /** Session store; TriggerRule needs its session enabled. */
    val sessions: SessionRepositoryImpl,
    /** Called whenever a PuppyClicker or legacy caller is refused. */
    val onMirrorRefusal: () -> Unit,
) {
    /** The control-session target, when one is wired. It gets first say on every call and
     * records rule acts; without it, the caller class comes from `source.kind`. */
    @Volatile
    var control: ControlTarget? = null

    /** Wall clock in seconds. */
    val nowSecs: () -> Long = { System.currentTimeMillis() / 1000 }

    /** Which surface a call arrived on. */
    sealed interface Caller {
        data class FirstParty(val owner: ControlOwner? = null) : Caller
        data object PuppyClickerControl : Caller
        data class Control(val src: CallSource.Control) : Caller
        data object Legacy : Caller
    }

    /** Dispatches one RPC [method] with its [body]. Unknown methods are 400
     * `unknown_method`. */
    suspend fun respond(method: String, body: JsonObject): Pair<Int, JsonObject> {
        var caller: Caller = Caller.Legacy
        val source = ControlSnapshot.parse(body)
        val target = control
        if (target != null) {
            target.handle(method, body, source)?.let { return it }
            caller = when (source) {
                is CallSource.Friend -> Caller.FirstParty(source.owner)
                CallSource.Api -> Caller.FirstParty(null)
                is CallSource.Control -> Caller.Control(source)
                CallSource.Other -> Caller.Legacy
            }
        } else {
            val src = body["source"] as? JsonObject
            val kind = (src?.get("kind") as? JsonPrimitive)?.content
            if (kind in FIRST_PARTY_KINDS) {
                caller = Caller.FirstParty(null)
            } else if (kind == "control") {
                val via = (src?.get("via") as? JsonPrimitive)?.content
                if (via == "puppyclicker") {
                    caller = Caller.PuppyClickerControl
                }
            }
        }

        return when (method) {
            "ClearEffects" -> clearEffects(body, caller)
            "ListRules" -> listRules(caller)
            "TriggerRule" -> triggerRule(body, caller)
            "StopRule" -> stopRule(body, caller)
            else -> 400 to err("unknown_method", "this app does not support $method")
        }
    }

    /** **ListRules** — every manual rule this app would actually fire remotely. Fresh each
     * call. */
    suspend fun listRules(caller: Caller): Pair<Int, JsonObject> = refusal(caller) ?: Pair(200, listRulesBody(firableRules()))

    /** **TriggerRule** `{rule_id, ...}`.
     * 400 without a `rule_id`, 404 `rule_not_found` for a `rule_id` that is not firable right
     * now, 409 `session_off` when no session is live. */
    suspend fun triggerRule(body: JsonObject, caller: Caller): Pair<Int, JsonObject> {
        refusal(caller)?.let { return it }

        val ruleId = body["rule_id"]?.jsonPrimitive?.content.orEmpty()
        if (ruleId.isEmpty()) return 400 to err("bad_request", "rule_id is required")

        val runtime = EngineGateway.runtime
            ?: return 409 to err("session_off", "effects session is not active")

        if (!sessions.current().enabled) {
            return 409 to err("session_off", "effects session is not active")
        }

        // `rule_not_found` is both "unknown id" and "known but not remote-fireable".
        if (firableRules().none { it.id == ruleId }) {
            return 404 to err("rule_not_found", "no such manual rule")
        }

        // Owned callers fire an owned event tagged with their control session id, and the
        // owner is remembered on the control target.
        val owner = when (caller) {
            is Caller.FirstParty -> caller.owner
            is Caller.Control -> caller.src.owner
            else -> null
        }
        if (owner != null) {
            runtime.commands.trySend(
                EngineRuntime.Command.OwnedEvent(
                    EngineEvent.Manual(ruleId),
                    owner.controlSessionId,
                ),
            )
            val target = control
            if (target != null) {
                synchronized(target.lock) {
                    // Re-insert to mark the owner most recent; drop the oldest past 64.
                    target.sessionOwners.remove(owner.controlSessionId)
                    target.sessionOwners.put(owner.controlSessionId, owner)
                    while (target.sessionOwners.size > 64) {
                        target.sessionOwners.remove(target.sessionOwners.keys.first())
                    }
                }
            }
        } else {
            runtime.submit(EngineEvent.Manual(ruleId))
        }

        // Timeline log — name resolved through the firable rules, falling back to the id.
        val rule = firableRules().firstOrNull { it.id == ruleId }
        control?.noteRuleAct(
            "fire",
            ControlSnapshot.parse(body),
            body,
            rule?.name ?: rule?.id ?: ruleId,
        )

        // Recent-feed entry naming the friend who fired the rule.
        val friendName = (body["source"] as? JsonObject)?.get("name")?.jsonPrimitive
            ?.content?.takeIf { it.isNotBlank() } ?: "friend"
        FireLog.record(
            ruleId,
            firableRules().firstOrNull { it.id == ruleId }?.name,
            FireLog.Source.Friend(friendName),
        )

        return 200 to JsonObject(
            mapOf(
                "ok" to JsonPrimitive(true),
                "rule_id" to JsonPrimitive(ruleId),
                "fired" to JsonPrimitive(true),
            ),
        )
    }

    /** **StopRule** `{rule_id, ...}` — stop ONE rule, not the whole session. Not limited to
     * the firable set: stop works by id.
     *
     * A bad id is 400; otherwise always 200 (the engine stops whatever matches, or
     * nothing). */
    suspend fun stopRule(body: JsonObject, caller: Caller): Pair<Int, JsonObject> {
        refusal(caller)?.let { return it }
        val ruleId = body["rule_id"]?.jsonPrimitive?.content.orEmpty()
        if (!plausibleRuleId(ruleId)) {
            return 400 to err("bad_request", "that isn't a rule id")
        }

        EngineGateway.runtime?.stopRule(ruleId)

        // Timeline log — resolved through the profile's manual rules when still known.
        val target = control
        if (target != null) {
            val rule = profiles.current().manualEffects.firstOrNull { it.id == ruleId }
            target.noteRuleAct(
                "stop",
                ControlSnapshot.parse(body),
                body,
                rule?.name ?: rule?.id ?: ruleId,
            )
        }

        return 200 to JsonObject(
            mapOf("ok" to JsonPrimitive(true), "rule_id" to JsonPrimitive(ruleId)),
        )
    }

    /** **ClearEffects** — `StopAllEffects` into the session, plus a clear of the control
     * target. Gated through [refusal]. */
    suspend fun clearEffects(body: JsonObject, caller: Caller): Pair<Int, JsonObject> {
        refusal(caller)?.let { return it }

        EngineGateway.runtime?.commands?.trySend(EngineRuntime.Command.StopAllEffects)

        control?.clearAll()

        // Timeline log — the clear line, with no rule name.
        control?.noteRuleAct("clear", ControlSnapshot.parse(body), body, "")

        return 200 to JsonObject(mapOf("ok" to JsonPrimitive(true)))
    }

    // MARK: - Internals

    /** The remote gate by caller class (see [Caller]). First-party callers always pass;
     * Control callers are refused only by a wired control target. */
    suspend fun refusal(caller: Caller): Pair<Int, JsonObject>? = when (caller) {
        is Caller.FirstParty -> null
        Caller.Legacy -> legacyRefusal()
        Caller.PuppyClickerControl -> controlRefusal()
        is Caller.Control -> control?.refusal(caller.src, Need.Triggers)
    }

    suspend fun legacyRefusal(): Pair<Int, JsonObject>? {
        val app = state()
        if (!app.puppyclickerEnabled) {
            onMirrorRefusal()
            return 403 to err("integration_disabled", "PuppyClicker access is off for this Sub Control account")
        }
        return null
    }

    suspend fun controlRefusal(): Pair<Int, JsonObject>? {
        val bridge = state().puppyclicker
        val now = nowSecs()
        val pausedUntil = bridge.pausedUntil
        if (pausedUntil != null && pausedUntil > now) {
            onMirrorRefusal()
            return 403 to err("control_disabled", "control is paused")
        }
        if (bridge.level != "triggers" && bridge.level != "full") {
            onMirrorRefusal()
            return 403 to err("control_disabled", "PuppyClicker is off for this Sub Control account")
        }
        return null
    }

    /** The firable set, computed fresh: manual rules that are structurally
     * remote-fireable. */
    suspend fun firableRules(): List<Rule> =
        profiles.current().manualEffects.filter { remoteFirable(it) }

    companion object {
        /** `source.kind` values treated as first-party when no control target is wired. */
        val FIRST_PARTY_KINDS = setOf("friend", "api")

        /** A rule a remote caller may fire: an enabled manual rule that does something. */
        fun remoteFirable(rule: Rule): Boolean = rule.enabled && rule.trigger == Trigger.Manual && rule.steps.isNotEmpty()

        fun listRulesBody(rules: List<Rule>): JsonObject = JsonObject(
            mapOf(
                "rules" to kotlinx.serialization.json.JsonArray(
                    rules.map { JsonObject(mapOf("id" to JsonPrimitive(it.id), "name" to JsonPrimitive(it.name ?: it.id))) },
                ),
            ),
        )

        /** Non-empty, at most 128 characters, no control characters. */
        fun plausibleRuleId(id: String): Boolean = id.length in 1..128 && id.none { it.isISOControl() }

        fun err(code: String, message: String): JsonObject = JsonObject(
            mapOf("error" to JsonPrimitive(code), "message" to JsonPrimitive(message)),
        )
    }
}
