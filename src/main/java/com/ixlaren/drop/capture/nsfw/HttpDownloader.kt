package com.ixlaren.drop.capture.nsfw

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Streams [url] into a file. The system property `drop.download.base` (a scheme and host, e.g.
 * `http://127.0.0.1:8123`) takes the place of the URL's own scheme and host, so downloads can be
 * pointed at a server on this machine.
 */
class HttpDownloader(private val url: String) {

  fun download(into: File, progress: (done: Long, total: Long) -> Unit) {
    val base = System.getProperty("drop.download.base")
    val target = if (base == null) URL(url) else URL(url).let { URL(base.trimEnd('/') + it.file) }
    val conn = target.openConnection() as HttpURLConnection
    try {
      if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode} for $target")
      val total = conn.contentLengthLong
      var done = 0L
      conn.inputStream.use { input ->
        into.outputStream().use { out ->
          val buf = ByteArray(DEFAULT_BUFFER_SIZE)
          while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            done += n
            progress(done, total)
          }
        }
      }
    } finally {
      conn.disconnect()
    }
  }
}
