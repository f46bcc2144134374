// Stand-in for the Chaster API (api.chaster.app), which can't be reached here: for its one access
// token it lists the live locks (/locks), takes update-time requests (extending the lock's end), keeps
// each lock's history (/locks/{id}/history, newest first: the update-times and the keyholder's
// changes) and answers /auth/profile, on 127.0.0.1, recording each request. Started by the test that needs it;
// settings.chasterApiServer points at [url].
package com.ixlaren.drop.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class ChasterStandIn(private val token: String, private val username: String) : AutoCloseable {
    /** Method, path (with query) and body of every request received. */
    data class Hit(val method: String, val path: String, val body: String)

    /** The live locks by id, each with its end in epoch ms. */
    val locks = LinkedHashMap<String, Long>()
    val hits = CopyOnWriteArrayList<Hit>()
    /** Each lock's history events (id, type, title), oldest first. */
    private val history = HashMap<String, MutableList<Triple<String, String, String>>>()
    private var nextEvent = 0

    /** The keyholder changes lock [id]'s end by [seconds], as Chaster's own site does. */
    fun keyholderAddTime(id: String, seconds: Long) = synchronized(locks) { extend(id, seconds, "keyholder") }

    private fun extend(id: String, seconds: Long, by: String) {
        locks[id] = locks.getValue(id) + seconds * 1000
        history.getOrPut(id) { ArrayList() } += Triple("ev-${++nextEvent}", "time_changed", "$by added ${seconds}s")
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
            val hit = Hit(ex.requestMethod, path, ex.requestBody.readBytes().toString(Charsets.UTF_8))
            hits += hit
            val update = Regex("/locks/([^/]+)/update-time").matchEntire(ex.requestURI.path)
            val events = Regex("/locks/([^/]+)/history").matchEntire(ex.requestURI.path)
            val (code, reply) = synchronized(locks) {
                when {
                    ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to """{"message":"Unauthorized"}"""
                    hit.method == "GET" && path == "/locks?status=active" -> 200 to JSONArray(locks.map { (id, end) ->
                        JSONObject().put("_id", id).put("status", "locked").put("isFrozen", false)
                            .put("endDate", Instant.ofEpochMilli(end).toString())
                    }).toString()
                    hit.method == "POST" && update != null && update.groupValues[1] in locks -> {
                        extend(update.groupValues[1], JSONObject(hit.body).getLong("duration"), "user")
                        200 to "{}"
                    }
                    hit.method == "POST" && events != null && events.groupValues[1] in locks -> {
                        val limit = JSONObject(hit.body.ifEmpty { "{}" }).optInt("limit", 25)
                        val all = history[events.groupValues[1]].orEmpty().asReversed()
                        200 to JSONObject().put("count", all.size).put("hasMore", all.size > limit).put("results", JSONArray(all.take(limit).map { (id, type, title) ->
                            JSONObject().put("_id", id).put("type", type).put("title", title)
                        })).toString()
                    }
                    hit.method == "GET" && path == "/auth/profile" -> 200 to JSONObject().put("username", username).toString()
                    else -> 404 to """{"message":"Not found"}"""
                }
            }
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
