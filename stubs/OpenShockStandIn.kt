// Stand-in for the OpenShock API (api.openshock.app), which can't be reached here: it serves the
// token's own shockers and accepts control requests on 127.0.0.1, recording each request.
// Started by the test that needs it; settings.openShockApiServer points at [url].
package com.ixlaren.drop.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class OpenShockStandIn(private val token: String, private val shockers: List<Pair<String, String>>) : AutoCloseable {
    /** Method, path, Open-Shock-Token header and body of every request received. */
    data class Hit(val method: String, val path: String, val token: String?, val body: String)

    val hits = CopyOnWriteArrayList<Hit>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val hit = Hit(
                ex.requestMethod, ex.requestURI.path, ex.requestHeaders.getFirst("Open-Shock-Token"),
                ex.requestBody.readBytes().toString(Charsets.UTF_8),
            )
            hits += hit
            val (code, reply) = when {
                hit.token != token -> 401 to """{"message":"unauthorized"}"""
                hit.method == "GET" && hit.path == "/1/shockers/own" -> 200 to
                    """{"data":[{"shockers":[${shockers.joinToString(",") { """{"id":"${it.first}","name":"${it.second}"}""" }}]}]}"""
                hit.method == "POST" && hit.path == "/2/shockers/control" -> 200 to """{"message":"ok"}"""
                else -> 404 to "{}"
            }
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
