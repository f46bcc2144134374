package com.ixlaren.drop.effects

import com.ixlaren.drop.AppGraph

/**
 * High-risk effect ids and the `disableHighRiskEffects` kill switch,
 * kept in one place so every caller agrees on what counts as "high risk".
 */
object HighRiskFx {
  val IDS = setOf(
    "glitch_image",
    "glitch_label",
    "static_label",
    "flash_card",
    "glitch",
    "vhs",
    "heartbeat",
    "strobe_clear",
  )

  @JvmStatic
  fun isRisky(id: String): Boolean = id in IDS

  /**
   * Settings are read on every call, so a changed switch applies at the next check.
   */
  suspend fun disabled(): Boolean =
    AppGraph.settingsRepository.current().disableHighRiskEffects
}
