// Stand-in for the hosts the model files come from (the NSFW classifier's and the OCR weights'
// download URLs), which can't be had here. A JDK HttpServer on 127.0.0.1 (ephemeral port) serving
// the bytes a test puts under a path; any other path is 404. The system property
// `drop.download.base` points HttpDownloader at it. Started by the tests that need it.
package com.ixlaren.drop.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ModelFileStub : AutoCloseable {
  /** Path (as in the real URL) -> the bytes served there. */
  val files = ConcurrentHashMap<String, ByteArray>()
  /** Every path asked for, in order. */
  val requests = CopyOnWriteArrayList<String>()

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
      val path = ex.requestURI.path
      requests.add(path)
      val body = files[path]
      if (body == null) {
        ex.sendResponseHeaders(404, -1)
      } else {
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
      }
      ex.close()
    }
    start()
  }

  val base: String get() = "http://127.0.0.1:${server.address.port}"

  override fun close() = server.stop(0)
}
