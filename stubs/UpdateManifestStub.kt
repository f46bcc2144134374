// Stand-in for the release manifest (https://updates.example/manifest.json), which can't be had
// here: a JDK HttpServer on 127.0.0.1 (ephemeral port) serving /manifest.json with the version
// and builds a test gives it. The system property `drop.update.url` points the app's update check
// at [url]. Started by the tests that need it.
package com.ixlaren.drop.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UpdateManifestStub(var version: String, var builds: Map<String, String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/manifest.json") { ex ->
            val body = buildJsonObject {
                put("version", version)
                put("builds", buildJsonArray {
                    builds.forEach { (platform, url) -> add(buildJsonObject { put("platform", platform); put("url", JsonPrimitive(url)) }) }
                })
            }.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/manifest.json"

    override fun close() = server.stop(0)
}
