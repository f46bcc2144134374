package com.ixlaren.drop.online

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.WebSocket

/**
 * Reads the frames the core sends on the client socket: relayed API requests (answered with an
 * `api_response` of the same request id), PuppyClicker clicks, inbox nudges, control frames and
 * Creator Sync frames.
 */
class FrameHandler(
    private val scope: CoroutineScope,
    private val respond: suspend (String, JsonObject) -> Pair<Int, JsonObject>,
    private val onPuppyClick: (String, String, Long) -> Unit,
    private val onNotifications: () -> Unit,
    private val send: (String) -> Boolean,
    private val onControlFrame: (String, JsonObject) -> Unit,
    private val onCreatorFrame: (String, JsonObject) -> Unit,
) {
    fun handle(ws: WebSocket, text: String) {
        val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val type = (frame["type"] as? JsonPrimitive)?.content ?: return
        when {
            type == "api_request" -> scope.launch { relay(ws, frame) }
            type == "puppyclicker_click" -> onPuppyClick(
                (frame["id"] as? JsonPrimitive)?.content.orEmpty(),
                (frame["from"] as? JsonPrimitive)?.content.orEmpty(),
                (frame["at"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
            )
            type == "notifications" -> onNotifications()
            type.startsWith("control_") -> onControlFrame(type, frame)
            type.startsWith("creator_") || type == "friends_changed" -> onCreatorFrame(type, frame)
        }
    }

    /** Relays one API request; a timeout after 8000 ms or any exception answers 500. */
    private suspend fun relay(ws: WebSocket, frame: JsonObject) {
        val requestId = (frame["request_id"] as? JsonPrimitive)?.content
        val method = (frame["method"] as? JsonPrimitive)?.content ?: ""
        val body = frame["body"] as? JsonObject ?: JsonObject(emptyMap())
        val reply = try {
            withTimeout(8000L) { respond(method, body) }
        } catch (e: TimeoutCancellationException) {
            500 to JsonObject(mapOf("error" to JsonPrimitive("host_timeout")))
        } catch (e: Exception) {
            Log.w("RemoteClient", "api_request $method failed", e)
            500 to JsonObject(mapOf("error" to JsonPrimitive("host_error")))
        }
        val response = JsonObject(
            mapOf(
                "type" to JsonPrimitive("api_response"),
                "request_id" to JsonPrimitive(requestId),
                "status" to JsonPrimitive(reply.first),
                "body" to reply.second,
            ),
        )
        if (!send(response.toString())) ws.send(response.toString())
    }
}
