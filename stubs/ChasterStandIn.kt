// Stand-in for the Chaster API (api.chaster.app), which can't be reached here: for its one access
// token it lists the live locks (/locks), takes update-time requests (extending the lock's end) and
// answers /auth/profile, on 127.0.0.1, recording each request. Started by the test that needs it;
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
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
            val hit = Hit(ex.requestMethod, path, ex.requestBody.readBytes().toString(Charsets.UTF_8))
            hits += hit
            val update = Regex("/locks/([^/]+)/update-time").matchEntire(ex.requestURI.path)
            val (code, reply) = synchronized(locks) {
                when {
                    ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to """{"message":"Unauthorized"}"""
                    hit.method == "GET" && path == "/locks?status=active" -> 200 to JSONArray(locks.map { (id, end) ->
                        JSONObject().put("_id", id).put("status", "locked").put("isFrozen", false)
                            .put("endDate", Instant.ofEpochMilli(end).toString())
                    }).toString()
                    hit.method == "POST" && update != null && update.groupValues[1] in locks -> {
                        val id = update.groupValues[1]
                        locks[id] = locks.getValue(id) + JSONObject(hit.body).getLong("duration") * 1000
                        200 to "{}"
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
