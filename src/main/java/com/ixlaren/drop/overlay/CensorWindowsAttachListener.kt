package com.ixlaren.drop.overlay

import android.view.View
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidComposeViewLambda0

/**
 * classId 0 expects a CensorWindowsSlot and CensorWindows; any other id expects a View and a
 * Recomposer.
 */
internal class CensorWindowsAttachListener(private val slot: Any, private val windows: Any, private val classId: Int) : View.OnAttachStateChangeListener {
  override fun onViewAttachedToWindow(view: View) {
    when (classId) {
      // Hooks the slot's timing listeners onto the attached view.
      0 -> {
        view.viewTreeObserver.addOnGlobalLayoutListener(AndroidComposeViewLambda0(view, 1))
        val slot = slot as CensorWindowsSlot
        val windows = windows as CensorWindows
        view.viewTreeObserver.addOnPreDrawListener(CensorWindowsPreDrawListener(slot, windows))
        view.viewTreeObserver.addOnDrawListener(CensorWindowsDrawListener(slot, windows, view))
      }
      else -> {}
    }
  }
  override fun onViewDetachedFromWindow(view: View) {
    when (classId) {
      0 -> {}
      else -> {
        (slot as View).removeOnAttachStateChangeListener(this)
        (windows as Recomposer).cancel()
      }
    }
  }
}
