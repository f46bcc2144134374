package com.ixlaren.drop.market

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Image fetches for the marketplace: decoded bitmaps are kept in a
// size-bounded LRU and concurrent loads of the same URL share one request,
// so grids of cards stream decoded bitmaps as they arrive.
class MarketImageLoader(private val fetch: suspend (String) -> ByteArray?) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // LRU budget by VALUE SIZE (decoded pixels), not entry count.
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val inFlight = HashMap<String, Deferred<Bitmap?>>()
    private val lock = Mutex()

    // Suspends until bytes decode. Returns null on a failed download or
    // decode failure — callers degrade to art-only.
    suspend fun load(url: String): Bitmap? {
        cache.get(url)?.let { return it }
        val deferred = lock.withLock {
            // Checked again under the lock: another load may have cached this URL after the first
            // check.
            cache.get(url)?.let { return it }  // warmed meanwhile
            inFlight[url] ?: scope.async {
                // Failures become null, so the shared Deferred never throws to its waiters.
                val bmp = runCatching {
                    fetch(url)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }.getOrNull()
                // The in-flight entry is removed and the cache is filled under the same lock, so a
                // concurrent caller either joins this request or hits the cache. Failures are not
                // cached, so the next call retries.
                lock.withLock {
                    inFlight.remove(url)
                    if (bmp != null) cache.put(url, bmp)
                }
                bmp
            }.also { inFlight[url] = it }
        }
        return deferred.await()
    }
}
