package com.ixlaren.drop.overlay

import androidx.compose.ui.graphics.Color
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.revealsContent

/** Outline colour of the debug bounds. */
val DebugMagenta = Color(0xFFFF00FF)

/**
 * Draw tier of a spec: 0 for coverers that hide what is under them, 1 for effects that let the
 * content show through, 2 for flash cards, 3 for the takeovers drawn above everything.
 */
fun drawTier(spec: EffectSpec): Int = when (spec) {
    is EffectSpec.ScreenShutdown, is EffectSpec.StrobeClear -> 3
    is EffectSpec.FlashCard -> 2
    else -> if (spec.revealsContent) 1 else 0
}

/** Tier first, then z, then start order: the last is drawn on top. */
val DRAW_ORDER: Comparator<EffectInstance> =
    compareBy<EffectInstance>({ drawTier(it.spec) }, { it.z }, { it.startOrder })

/** How many instances of [order] sit under the current [flash]: all of them while one shows. */
fun hiddenCount(order: List<EffectInstance>, flash: EngineAction.Flash?): Int =
    if (flash == null) 0 else order.size
