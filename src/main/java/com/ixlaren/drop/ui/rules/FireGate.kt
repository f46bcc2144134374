package com.ixlaren.drop.ui.rules

/** Whether an effect may be fired; a denial carries a hint. */
sealed interface FireGate {
  /**
   * Lets callers test permission without matching the subtype; only Allowed is true.
   */
  val allowed: Boolean

  data object Allowed : FireGate {
    override val allowed: Boolean
      get() = true
  }

  data class Denied(val hint: String) : FireGate {
    override val allowed: Boolean
      get() = false
  }
}
