// Stand-in for PuppyClicker's click stream (a server-sent event stream), which can't be reached
// here: for its one V2 API key it holds each stream open on 127.0.0.1 and writes an `alert` event
// for every [click]; any other key gets 401. Started by the test that needs it;
// settings.puppyclickerStreamUrl points at [url].
package com.ixlaren.drop.stubs

import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

class PuppyClickerStandIn(private val key: String) : AutoCloseable {
    private val streams = CopyOnWriteArrayList<OutputStream>()
    private val closed = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/stream"

    /** Streams open now. */
    val open: Int get() = streams.size

    init {
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/api/stream") { ex ->
            if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") {
                ex.sendResponseHeaders(401, -1)
                ex.close()
                return@createContext
            }
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            out.write(": open\n\n".toByteArray())
            out.flush()
            streams += out
            // Held open until the stand-in closes.
            closed.await()
            runCatching { out.close() }
        }
        server.start()
    }

    /** Writes one click alert to every open stream. */
    fun click(id: String, dndSuppressed: Boolean = false) {
        val event = "event: alert\ndata: {\"kind\":\"click\",\"id\":\"$id\",\"dndSuppressed\":$dndSuppressed}\n\n"
        streams.forEach { out -> runCatching { synchronized(out) { out.write(event.toByteArray()); out.flush() } } }
    }

    override fun close() {
        closed.countDown()
        server.stop(0)
    }
}
