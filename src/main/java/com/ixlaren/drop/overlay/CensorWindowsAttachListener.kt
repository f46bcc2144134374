/*
 * Watches a view's window attachment in one of two modes chosen by classId. In mode 0, attaching
 * adds a global layout listener, a pre-draw listener and a draw listener to the view's tree
 * observer, and detaching removes those same instances. In any other mode, attaching does nothing,
 * and detaching unregisters this listener from the slot view and cancels the Recomposer held in
 * windows.
 */
package com.ixlaren.drop.overlay

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidComposeViewLambda0

/**
 * slot and windows are typed Any because their meaning depends on classId: with 0 they must be a
 * CensorWindowsSlot and a CensorWindows, otherwise a View and a Recomposer, or the casts throw.
 */
internal class CensorWindowsAttachListener(private val slot: Any, private val windows: Any, private val classId: Int) : View.OnAttachStateChangeListener {
  /**
   * The listener fields keep the exact objects added on attach so detach can remove them. They are
   * null before attach and after detach.
   */
  private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
  private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
  private var drawListener: ViewTreeObserver.OnDrawListener? = null
  override fun onViewAttachedToWindow(view: View) {
    when (classId) {
      // Hooks the slot's timing listeners onto the attached view.
      0 -> {
        val layout = AndroidComposeViewLambda0(view, 1)
        layoutListener = layout
        view.viewTreeObserver.addOnGlobalLayoutListener(layout)
        val slot = slot as CensorWindowsSlot
        val windows = windows as CensorWindows
        val preDraw = CensorWindowsPreDrawListener(slot, windows)
        preDrawListener = preDraw
        view.viewTreeObserver.addOnPreDrawListener(preDraw)
        val draw = CensorWindowsDrawListener(slot, windows, view)
        drawListener = draw
        view.viewTreeObserver.addOnDrawListener(draw)
      }
      else -> {}
    }
  }
  override fun onViewDetachedFromWindow(view: View) {
    when (classId) {
      0 -> {
        val observer = view.viewTreeObserver
        // Only stored listeners are removed. Clearing the fields afterwards makes a repeated
        // detach remove nothing.
        layoutListener?.let { observer.removeOnGlobalLayoutListener(it) }
        preDrawListener?.let { observer.removeOnPreDrawListener(it) }
        drawListener?.let { observer.removeOnDrawListener(it) }
        layoutListener = null
        preDrawListener = null
        drawListener = null
      }
      else -> {
        (slot as View).removeOnAttachStateChangeListener(this)
        (windows as Recomposer).cancel()
      }
    }
  }
}
