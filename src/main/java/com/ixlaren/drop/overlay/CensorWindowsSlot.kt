package com.ixlaren.drop.overlay

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.IntOffset

/**
 * The per-window machinery. A slot owns its ComposeView; its content renders
 * whatever [EffectInstance] is currently assigned to it.
 */
internal class CensorWindowsSlot(
  val view: ComposeView,
) {
  /**
   * Snapshot state, so assigning a new instance recomposes the slot's content; cover and placed
   * are plain fields and trigger nothing.
   */
  var instance: EffectInstance? by mutableStateOf<EffectInstance?>(null)
  var cover: WindowBox? = null
  var placed: WindowBox? = null
  var typing: Boolean by mutableStateOf(false)

  var heir: CensorWindowsSlot? = null

  var following: Boolean = false

  var spare: CensorWindowsSlot? = null

  /** Set once the view has actually been drawn. */
  var drawn: Boolean = false

  // Timing of the last requested update, consumed by the pre-draw listener for stats.
  @JvmField
  var pending: Boolean = false
  @JvmField
  var askedNs: Long = 0
  @JvmField
  var causeMs: Long = 0

  @JvmField
  var added: Boolean = false
  @JvmField
  var sinceMs: Long = 0

  @JvmField
  var movingMs: Long = 0

  var shift: IntOffset by mutableStateOf(IntOffset.Zero)

  @JvmField
  var seq: Long = 0
}
