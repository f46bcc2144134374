package com.ixlaren.drop.online.control

import android.content.Intent
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.data.JsonFileStore
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.service.ServiceControlHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.ixlaren.drop.data.SessionRepositoryImpl

/**
 * Switches this link's sharing power on behalf of a Discord Viewer.
 */
class ControlOwnerAct(
    val host: ServiceControlHost,
    val sessions: SessionRepositoryImpl,
    val isLocked: (Session, Long) -> Boolean,
    val sink: ControlRepository,
    val unixMs: () -> Long,
) {

    /**
     * Turning back on is refused, and so is turning off while Sub Control is
     * locked. Otherwise the service is stopped and the session is awaited until
     * it shows the change.
     */
    suspend fun power(actor: String, body: JsonObject): Pair<Int, JsonObject> {
        // A string "true" or any non-boolean is rejected with 400 before the session is read.
        val on = on(body) ?: return refuse(400, "bad_act", "on must be true or false")
        val session = sessions.current()
        // Asking for the state the session already has returns 200 without stopping the service or
        // writing a log entry.
        if (session.enabled == on) return 200 to okObject()
        // Only turning off is carried out here; turning on always gets 409, because the phone
        // itself must allow screen capture.
        if (on) {
            return refuse(
                409, "capture_blocked",
                "their phone needs them to allow screen capture",
            )
        }
        // The lock is checked only after the no-change case, so an already-off session still
        // answers 200 while locked.
        if (isLocked(session, unixMs())) {
            return refuse(409, "locked", "Sub Control is locked")
        }

        val context = host.context
        context.startService(
            Intent(context, DropService::class.java).setAction("com.ixlaren.drop.action.STOP"),
        )
        // Polls every 200 ms for up to 3 s, about 15 reads; if enabled never changes, the null
        // result becomes power_failed and nothing is logged.
        withTimeoutOrNull(POWER_TIMEOUT_MS) {
            var current = sessions.current()
            while (current.enabled != on) {
                delay(200)
                current = sessions.current()
            }
            current
        } ?: return refuse(409, "power_failed", "their app refused")

        // Logged only once the session shows the change, so the entry always reads "Turned off".
        sink.record(
            ControlLogEntry(
                unixMs(),
                "power",
                "discord",
                actor,
                "Turned off",
            ),
        )
        return 200 to okObject()
    }

    private fun okObject() = buildJsonObject { put("ok", true) }

    companion object {
        private const val POWER_TIMEOUT_MS = 3_000L

        /** `on` parses only as a real JSON boolean; anything else is null. */
        @JvmStatic
        fun on(body: JsonObject): Boolean? =
            (body["on"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

        @JvmStatic
        fun refuse(code: Int, error: String, message: String) =
            code to ControlGates.err(error, message)
    }
}
