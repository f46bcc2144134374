package com.ixlaren.drop.online

import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Turns the socket's callbacks into [RemoteClient.SockEvent]s on [inbox], in arrival order. */
class SockListener(private val inbox: Channel<RemoteClient.SockEvent>) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        inbox.trySend(RemoteClient.SockEvent.Open)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        inbox.trySend(RemoteClient.SockEvent.Message(text))
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        inbox.trySend(RemoteClient.SockEvent.Closed)
    }

    /** A refused upgrade carries its status and the backend's `error` code. */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        val error = runCatching {
            (Json.parseToJsonElement(response!!.body!!.string()).jsonObject["error"] as JsonPrimitive).content
        }.getOrNull()
        inbox.trySend(RemoteClient.SockEvent.Failed(response?.code, error, t.message))
    }
}
