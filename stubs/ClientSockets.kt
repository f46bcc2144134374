// The backend stand-in's front door: the JDK HttpServer has no websocket, so a plain ServerSocket
// takes every connection on the stand-in's port. A request for /api/v1/client/ws is upgraded here
// (RFC 6455 handshake, text frames, ping/close); any other request is passed on to the HttpServer
// over a connection of its own ("Connection: close"), its answer copied back. [call] relays an api_request to a signed-in
// client's socket and waits for its api_response.
package com.ixlaren.drop.stubs

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ClientSockets(private val httpPort: Int, private val userOf: (String?) -> String?) : AutoCloseable {
    class Conn(val socket: Socket, val userId: String) {
        val frames = ArrayList<String>()

        /** The listings this client follows for Creator Sync (its last creator_subscribe frame). */
        @Volatile var listings: Set<String> = emptySet()
        private val out: OutputStream = socket.getOutputStream()

        @Synchronized fun send(text: String) = sendFrame(out, 0x1, text.encodeToByteArray())
    }

    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    /** The live socket of each user id. */
    val conns = ConcurrentHashMap<String, Conn>()
    private val pending = ConcurrentHashMap<String, CompletableFuture<Pair<Int, JsonObject>>>()
    private val ids = AtomicLong(1)

    init {
        thread(isDaemon = true, name = "stub-front") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(s) }; runCatching { s.close() } }
            }
        }
    }

    override fun close() {
        server.close()
        conns.values.forEach { runCatching { it.socket.close() } }
    }

    /** Sends [method] with [body] to [userId]'s client; null when it has no socket. */
    fun call(userId: String, method: String, body: JsonObject): Pair<Int, JsonObject>? {
        val conn = conns[userId] ?: return null
        val id = "r" + ids.getAndIncrement()
        val answer = CompletableFuture<Pair<Int, JsonObject>>()
        pending[id] = answer
        conn.send(buildJsonObject { put("type", "api_request"); put("request_id", id); put("method", method); put("body", body) }.toString())
        return try { answer.get(10, TimeUnit.SECONDS) } finally { pending.remove(id) }
    }

    /** Sends [frame] to every client following [listingId]; returns how many it reached. */
    fun broadcast(listingId: String, frame: JsonObject, picks: Set<String>? = null): Int {
        val to = conns.values.filter { listingId in it.listings && (picks == null || it.userId in picks) }
        to.forEach { it.send(frame.toString()) }
        return to.size
    }

    /** Each request of a kept-alive connection in turn, until it upgrades or closes. */
    private fun serve(s: Socket) {
        val input = s.getInputStream()
        while (true) {
            val head = readHead(input) ?: return
            val lines = head.split("\r\n")
            val path = lines[0].split(' ').getOrElse(1) { "" }.substringBefore('?')
            val headers = lines.drop(1).filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            if (path == "/api/v1/client/ws") return upgrade(s, input, headers)
            pass(s, input, lines, headers)
        }
    }

    private fun upgrade(s: Socket, input: InputStream, headers: Map<String, String>) {
        val out = s.getOutputStream()
        val user = userOf(headers["authorization"]?.removePrefix("Bearer "))
        if (user == null) {
            val body = """{"error":"unauthorized","message":"sign in first"}"""
            out.write("HTTP/1.1 401 Unauthorized\r\nContent-Type: application/json\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".encodeToByteArray())
            return
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encodeToByteArray()),
        )
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".encodeToByteArray())
        val conn = Conn(s, user)
        conns[user] = conn
        try {
            while (true) {
                val (op, payload) = readFrame(input) ?: break
                when (op) {
                    0x1 -> {
                        val text = payload.decodeToString()
                        synchronized(conn.frames) { conn.frames.add(text) }
                        val frame = Json.parseToJsonElement(text).jsonObject
                        if (frame["type"]?.jsonPrimitive?.content == "creator_subscribe") {
                            conn.listings = (frame["listings"] as JsonArray).map { it.jsonPrimitive.content }.toSet()
                        }
                        if (frame["type"]?.jsonPrimitive?.content == "api_response") {
                            val status = frame["status"]!!.jsonPrimitive.int
                            pending[frame["request_id"]!!.jsonPrimitive.content]?.complete(status to frame["body"]!!.jsonObject)
                        }
                    }
                    0x8 -> { synchronized(conn) { sendFrame(out, 0x8, payload) }; break }
                    0x9 -> synchronized(conn) { sendFrame(out, 0xA, payload) }
                }
            }
        } finally {
            conns.remove(user, conn)
        }
    }

    /** One plain HTTP request, handed to the HttpServer and its answer copied back. */
    private fun pass(s: Socket, input: InputStream, lines: List<String>, headers: Map<String, String>) {
        val length = headers["content-length"]?.toInt() ?: 0
        val body = input.readNBytes(length)
        Socket("127.0.0.1", httpPort).use { back ->
            val kept = lines.drop(1).filter { it.isNotEmpty() && !it.lowercase().startsWith("connection:") }
            val head = (listOf(lines[0]) + kept + "Connection: close").joinToString("\r\n") + "\r\n\r\n"
            back.getOutputStream().apply { write(head.encodeToByteArray()); write(body); flush() }
            s.getOutputStream().apply { write(back.getInputStream().readBytes()); flush() }
        }
    }

    companion object {
        fun readHead(input: InputStream): String? {
            val buf = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) return null
                buf.write(b)
                val a = buf.toByteArray()
                if (a.size >= 4 && a[a.size - 4] == '\r'.code.toByte() && a[a.size - 3] == '\n'.code.toByte() &&
                    a[a.size - 2] == '\r'.code.toByte() && a[a.size - 1] == '\n'.code.toByte()
                ) return a.decodeToString()
            }
        }

        /** A client frame: masked, unfragmented (the app sends small text frames). */
        fun readFrame(input: InputStream): Pair<Int, ByteArray>? {
            val b0 = input.read()
            val b1 = input.read()
            if (b0 < 0 || b1 < 0) return null
            var len = (b1 and 0x7F).toLong()
            if (len == 126L) len = ((input.read() shl 8) or input.read()).toLong()
            else if (len == 127L) len = (0 until 8).fold(0L) { acc, _ -> (acc shl 8) or input.read().toLong() }
            val mask = if (b1 and 0x80 != 0) input.readNBytes(4) else null
            val payload = input.readNBytes(len.toInt())
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            return (b0 and 0x0F) to payload
        }

        fun sendFrame(out: OutputStream, op: Int, payload: ByteArray) {
            out.write(0x80 or op)
            when {
                payload.size < 126 -> out.write(payload.size)
                payload.size < 65536 -> { out.write(126); out.write(payload.size shr 8); out.write(payload.size and 0xFF) }
                else -> { out.write(127); for (i in 7 downTo 0) out.write(((payload.size.toLong() shr (8 * i)) and 0xFF).toInt()) }
            }
            out.write(payload)
            out.flush()
        }
    }
}
