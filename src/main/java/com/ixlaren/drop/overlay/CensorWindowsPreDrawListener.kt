/*
 * Before each draw of a slot with a pending update, clears the flag. When stats exist, it adds the
 * nanoseconds since askedNs, and the milliseconds since causeMs when set, to totals and maxima. It
 * always allows drawing.
 */
package com.ixlaren.drop.overlay

import android.os.SystemClock
import android.view.ViewTreeObserver

internal class CensorWindowsPreDrawListener(private val slot: CensorWindowsSlot, private val windows: CensorWindows) : ViewTreeObserver.OnPreDrawListener {
  override fun onPreDraw(): Boolean {
    if (slot.pending) {
      slot.pending = false
      windows.stats?.let { s ->
        val run = System.nanoTime() - slot.askedNs
        // A causeMs of zero or less counts as no recorded cause, so the cause stats are skipped.
        val cause = if (slot.causeMs > 0) SystemClock.elapsedRealtime() - slot.causeMs else null
        s.ran++
        s.runNs += run
        s.maxRunNs = maxOf(s.maxRunNs, run)
        if (cause != null) {
          s.caused++
          s.causeMs += cause
          s.maxCauseMs = maxOf(s.maxCauseMs, cause)
        }
      }
    }
    return true
  }
}
