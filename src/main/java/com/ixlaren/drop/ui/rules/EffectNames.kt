package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.ui.effects.labelForType

/**
 * Maps effect ids to a display name. It tries the explicit labels for the id, then for its Android
 * form, then the effect catalog label. If none of these apply, it uses the id with underscores
 * turned into spaces.
 */
class EffectNames(
        val labels: Map<String, String> = emptyMap(),
        val people: Map<String, String>? = emptyMap(),
) {
  fun of(id: String): String {
    labels[id]?.let {
      return it
    }
    labels[EffectIds.toAndroid(id)]?.let {
      return it
    }
    // A catalog result equal to the id counts as no label, so the underscore fallback still
    // applies.
    val fromRegistry = labelForType(id).takeIf { it != id }
    if (fromRegistry != null) return fromRegistry
    // For example, "screen_off" becomes "screen off".
    return id.replace('_', ' ')
  }
}
