package com.ixlaren.drop.overlay

import android.view.View
import android.view.ViewTreeObserver

internal class CensorWindowsDrawListener(private val slot: CensorWindowsSlot, private val windows: CensorWindows, private val view: View) : ViewTreeObserver.OnDrawListener {
  override fun onDraw() {
    slot.drawn = true
    // EVERY draw is counted, not just the first. The first visible draw of a
    // started effect is timestamped and followed up at frame commit.
    windows.stats?.let { s ->
      val now = System.nanoTime()
      s.draws[slot] = (s.draws[slot] ?: 0) + 1
      s.lastDrawNs = now
      slot.instance?.id?.let { id ->
        if (view.visibility == View.VISIBLE && id in s.starts && id !in s.drawnAt) {
          s.drawnAt[id] = now
          view.viewTreeObserver.registerFrameCommitCallback {
            // putIfAbsent keeps the earliest commit time if several callbacks fire for the same
            // id.
            s.committedAt.putIfAbsent(id, System.nanoTime())
          }
        }
      }
    }
  }
}
