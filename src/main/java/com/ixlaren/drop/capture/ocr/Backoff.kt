package com.ixlaren.drop.capture.ocr

/**
 * When the next download try may start: each failure doubles the wait, from 30 s up to an hour;
 * a success clears it. Read and written under the object's own lock.
 */
class Backoff {
  var nextAtMs = 0L
  private var waitMs = 0L

  fun failed(nowMs: Long) {
    waitMs = (waitMs * 2).coerceIn(30_000L, 3_600_000L)
    nextAtMs = nowMs + waitMs
  }

  fun reset() {
    waitMs = 0L
    nextAtMs = Long.MIN_VALUE
  }
}
