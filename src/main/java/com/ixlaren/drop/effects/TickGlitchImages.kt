package com.ixlaren.drop.effects

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.text.AndroidParagraph
import com.ixlaren.drop.core.model.GlitchImageSpec
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Drives the show/hide schedule off the monotonic clock rather than
 * accumulating sampled waits. After any stall, the loop recomputes from
 * "now" — a lapsed window reads as hidden and re-samples forward.
 */
internal suspend fun tickGlitchImages(
  scope: CoroutineScope,
  motion: Boolean,
  p: GlitchImageSpec,
  tick: ParcelableSnapshotMutableFloatState,
  images: State<*>,
  selected: MutableState<Int?>,
) {
  // Without motion or images, selected and tick are left untouched.
  if (!motion) return
  if ((images.value as List<*>).isEmpty()) return
  selected.value = null
  val t0 = SystemClock.elapsedRealtime()
  val schedule = AndroidParagraph(p, (images.value as List<*>).size, t0)
  while (scope.isActive) {
    val now = SystemClock.elapsedRealtime()
    val q = schedule.layout as GlitchImageSpec
    val count = schedule.maxLines
    if (count != 0) {
      val due = schedule.constraints
      if (now >= due) {
        // A shown image whose time is up is hidden. The next show time counts from the old due
        // time, not from now.
        if (schedule.placeholderRects != null) {
          schedule.placeholderRects = null
          schedule.constraints = schedule.sample(q.minWait, q.maxWait) + due
        }
        val showAt = schedule.constraints
        if (now >= showAt) {
          val hideAt = schedule.sample(q.minVisible, q.maxVisible) + showAt
          // If the whole visible window lapsed during a stall, nothing is shown and the wait is
          // re-sampled from now.
          if (now >= hideAt) {
            schedule.constraints = schedule.sample(q.minWait, q.maxWait) + now
          } else {
            // Prefer a different image when there is a real choice.
            val skip = schedule.charSequence as Int?
            val draw = if (skip != null && count > 1) count - 1 else count
            // Draw from count-1 slots and shift past the last pick, so it never repeats. With
            // count 3 and skip 1, a draw of 1 becomes 2.
            var pick = (schedule.paragraphIntrinsics as Random).nextInt(draw)
            if (count > 1 && skip != null && pick >= skip) {
              pick++
            }
            schedule.placeholderRects = pick
            schedule.charSequence = pick
            schedule.constraints = hideAt
          }
        }
      }
    }
    selected.value = schedule.placeholderRects as Int?
    tick.floatValue = (now - t0) / 1000f
    // Sleep until the next scheduled flip, but at most ~one frame
    // (42 ms) while an image is shown.
    delay(if (selected.value != null) {
      // At least 1 ms, so a due time already in the past cannot spin the loop.
      minOf(42L, (schedule.constraints - now).coerceAtLeast(1L))
    } else {
      (schedule.constraints - now).coerceAtLeast(1L)
    })
  }
}
