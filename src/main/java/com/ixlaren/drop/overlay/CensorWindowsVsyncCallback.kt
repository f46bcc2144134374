package com.ixlaren.drop.overlay

import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset

/**
 * The per-vsync body: moves every following cover along with its detection, builds and reveals a
 * larger heir window when the cover needs one, promotes the heir once it has drawn, and re-posts
 * itself while any slot is still following.
 */
internal class CensorWindowsVsyncCallback(private val windows: CensorWindows) :
    Choreographer.VsyncCallback {
    override fun onVsync(data: Choreographer.FrameData) {
        // Cleared first because this callback has now fired, so the re-post at the end is allowed
        // again.
        windows.vsyncPosted = false
        val now = System.nanoTime()
        val nowMs = SystemClock.elapsedRealtime()
        val toPresentNs = data.preferredFrameTimeline.expectedPresentationTimeNanos - now
        // Milliseconds until presentation, clamped to zero when that time is already past;
        // 8_400_000 ns ahead gives nowMs + 8.
        val presentMs = nowMs + (if (toPresentNs < 0L) 0L else toPresentNs) / 1_000_000L
        // Reset on each pass and read after the loop to decide whether to send snapshot apply
        // notifications.
        windows.moved = false
        // Set when some drawn offset changed; the regions are published once after the loop.
        var slotsMoved = false
        var stillFollowing = false
        // Iterate a copy: entries of the live map are replaced inside the loop.
        for ((key, slot) in windows.live.entries.toList()) {
            if (!with(CensorWindows) { slot.follows(nowMs) }) continue
            // A following slot keeps the loop alive even when it has no instance.
            stillFollowing = true
            val state = slot.instance ?: continue
            val m = state.motion
            val moving = m.fade(nowMs) > 0f
            val fade = m.fade(nowMs)
            // Travel expected by the time this frame is presented, scaled by the fade.
            val baseTravel = if (fade == 0f) Offset.Zero else m.travel(presentMs) * fade
            val target = coverBox(state.region.translate(baseTravel), false)

            val follow = slot.placed
            if (follow != null) {
                if (moving) slot.movingMs = nowMs
                // Where the cover would be 150 ms further along the current velocity.
                val lookAheadBox = coverBox(
                    state.region.translate(baseTravel + m.velocity * 150f),
                    false
                )
                // Settled once 200 ms have passed since motion was last seen.
                val settled = nowMs - slot.movingMs >= 200L
                var heir = slot.heir
                if (heir == null) {
                    val bigger = CensorWindows.wanted(moving, target, lookAheadBox, m, settled, follow)
                    if (bigger != null) {
                        // Reuse the parked spare, then a free slot, then a new one; gives up if none can be added.
                        heir = run build@{
                            val h = slot.spare?.also { slot.spare = null }
                                ?: windows.free.removeFirstOrNull()
                                ?: windows.newSlot()
                                ?: return@build null
                            h.instance = state; h.typing = false
                            h.cover = slot.cover
                            if (!h.added) {
                                // A window that cannot be added is retired, and the slot gets no
                                // heir.
                                if (!windows.add(h, bigger)) { windows.retire(h); return@build null }
                                h.placed = bigger
                            } else if (h.placed != bigger) windows.relayout(h, bigger, 0L)
                            h.view.visibility = View.INVISIBLE
                            h.shift = IntOffset.Zero
                            // The heir takes over the slot's movement latch.
                            h.sinceMs = nowMs; h.following = true; h.movingMs = slot.movingMs
                            slot.heir = h
                            h
                        }
                    }
                } else if (heir.view.visibility != View.VISIBLE) {
                    // The heir is still hidden: keep its window tracking the wanted box.
                    val hp = heir.placed
                    val bigger = if (hp != null) CensorWindows.wanted(moving, target, lookAheadBox, m, settled, hp) else null
                    if (bigger != null) { windows.relayout(heir, bigger, 0L); heir.sinceMs = nowMs }
                }
                // The old window and any heir are both shifted toward the same target.
                windows.shift(slot, follow, target); slot.heir?.placed?.let { windows.shift(slot.heir!!, it, target) }

                val h = slot.heir
                if (h != null && h.view.visibility != View.VISIBLE) {
                    // Reveal a hidden heir once it is no longer pending and has been in place for 34 ms;
                    // it must draw again before it can be promoted.
                    if (!h.pending && (nowMs - h.sinceMs) >= 34L) {
                        // Reset so that promotion waits for a draw after the reveal and for
                        // another 34 ms.
                        h.drawn = false; h.sinceMs = nowMs
                        h.view.visibility = View.VISIBLE
                    }
                } else if (h != null && h.drawn && (nowMs - h.sinceMs) >= 34L) {
                    // The visible heir has drawn: promote it in place of the old slot.
                    windows.live[key] = h; slot.heir = null
                    if (moving) {
                        // Still moving: keep the old slot hidden as the heir's spare.
                        slot.view.visibility = View.INVISIBLE; slot.following = false
                        h.spare = slot
                    } else {
                        // Settled: retire the old slot and its spare.
                        windows.retire(slot); slot.spare?.let { windows.retire(it) }
                    }
                    slot.spare = null
                }
                // Reads the entry again because it may have just been promoted; entries without a
                // placed window stop here.
                val parked = windows.live[key]?.takeIf { it.placed != null } ?: continue
                // At rest: not moving, placed on the region's own box and not shifted.
                val grown = !moving && parked.placed == coverBox(state.region, false)
                    && parked.shift == IntOffset.Zero
                // A window at rest stops following and reports a zero offset.
                parked.following = !grown
                // Offset of the placed, shifted window from the detection region.
                val off = if (!grown) {
                    val shift = parked.shift
                    Offset(
                        (parked.placed!!.x + shift.x - state.region.left).toFloat(),
                        (parked.placed!!.y + shift.y - state.region.top).toFloat(),
                    )
                } else Offset.Zero
                // Regions are republished only when an offset actually changed.
                if (state.drawnOffset != off) { state.drawnOffset = off; slotsMoved = true }
                if (moving) {
                    windows.stats?.apply {
                        // Velocity is per millisecond, as the 150 ms look-ahead uses it: 12 px of
                        // travel at 1.5 px/ms counts as 8 ms ahead.
                        ahead++
                        aheadMs += baseTravel.getDistance() / m.velocity.getDistance()
                    }
                }
            }
        }
        if (windows.moved) Snapshot.sendApplyNotifications()
        if (slotsMoved) windows.compositor.publishRegions()

        windows.stats?.also { s ->
            val followNs = System.nanoTime() - now
            // A draw that landed after the previous frame start counts as one span.
            if (s.lastDrawNs > s.lastFrameNs && s.lastFrameNs > 0L) {
                // Lateness is measured from the previous vsync's start to that draw.
                val lateNs = s.lastDrawNs - s.lastFrameNs
                s.spans++; s.spanNs += lateNs; s.maxSpanNs = maxOf(s.maxSpanNs, lateNs)
            }
            s.lastFrameNs = now
            s.vsyncs++; s.followNs += followNs
            s.presentMs += presentMs - nowMs
        }
        windows.report(nowMs)

        // Keep the loop alive only while some slot is still following.
        if (stillFollowing && !windows.vsyncPosted && windows.owner != null) { windows.vsyncPosted = true; windows.choreographer.postVsyncCallback(windows.onVsync) }
    }
}
