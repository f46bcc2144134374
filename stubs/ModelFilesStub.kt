// Stand-in for the model hosts (huggingface.co and the like), which can't be had here: a JDK
// HttpServer on 127.0.0.1 (ephemeral port) that answers every GET with [body] and keeps the paths
// asked for in [requests]. The system property `drop.download.base` points the app's downloads at
// it. Started by the tests that need it.
package com.ixlaren.drop.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ModelFilesStub(private val body: ByteArray) : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.add(ex.requestURI.path)
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
