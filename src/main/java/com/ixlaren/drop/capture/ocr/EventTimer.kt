package com.ixlaren.drop.capture.ocr

import android.os.SystemClock
import com.ixlaren.drop.core.engine.EngineEvent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay

/**
 * The liveness timer. It waits until 300 ms past the last hold. Then it emits either a re-synced
 * reading or the held lines as moved. While banded, it asks for a rescan once scrolling has been
 * still for 600 ms.
 */
internal suspend fun runEventTimer(
  tracking: OcrTracking,
  detector: MlKitOcrDetector,
  channel: Channel<Unit>,
  scope: ProducerScope<EngineEvent>,
) {
  // Clamped at zero so a hold older than 300 ms fires at once instead of passing a negative delay;
  // heldMs 1000 and now 1200 waits 100 ms.
  fun untilNum() = (tracking.heldMs + 300L - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
  while (true) {
    delay(untilNum())
    val n = SystemClock.elapsedRealtime()
    val paused = detector.paused.value
    val read = if (!paused) tracking.resync(n) else null
    // A re-synced reading wins; held lines are emitted as moved only when there is none or
    // detection is paused, and nothing is sent when none are held.
    val events = read?.let { listOf(it) } ?: tracking.holds(n, emptyList(), paused)
      .takeIf { it.isNotEmpty() }?.let { listOf(EngineEvent.TextMoved(it, 0L, 0L)) } ?: emptyList()
    events.forEach { scope.send(it) }
    if (tracking.banded && n - tracking.motion.scrolledMs >= 600L) {
      // trySend never suspends this loop; a rescan request that cannot be buffered is dropped.
      channel.trySend(Unit)
    }
  }
}
