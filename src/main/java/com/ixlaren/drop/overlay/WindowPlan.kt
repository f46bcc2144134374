package com.ixlaren.drop.overlay

import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Scope

/** Plans one window per windowed instance, in draw order. Coverers under a flash stay hidden and
 *  only the topmost live answer cover takes focus. The flag is set while [drawKeyboard], a flash,
 *  the control banner or a visible instance without its own window is up. */
internal fun EffectCompositorState.windowPlan(drawKeyboard: Boolean): WindowPlan {
    val order = drawOrder.value
    val windowed = this.windowed.value
    // Coverers drawn below this index sit under the flash.
    val hidden = hiddenCount(order.asList(), flash)
    // Draw order puts the topmost last, so lastOrNull finds the topmost eligible cover and at most
    // one placement takes focus.
    val focusId = order.lastOrNull {
        it.spec is EffectSpec.AnswerCover && it.id in windowed && !it.blank &&
            it.phase != EffectInstance.Phase.Exit
    }?.id
    val planned = order.mapIndexedNotNull { index, instance ->
        if (instance.id !in windowed) return@mapIndexedNotNull null
        // Tier 0 marks a coverer; only coverers are hidden by a flash.
        val coverer = drawTier(instance.spec) == 0
        val underFlash = coverer && index < hidden
        WindowPlacement(
            instance = instance,
            bounds = if (instance.effectScope == Scope.WholeScreen) null else instance.region,
            visible = !instance.blank && !underFlash,
            focusable = instance.id == focusId,
        )
    }
    // A visible instance without its own window still needs the shared surface.
    return WindowPlan(
        planned,
        drawKeyboard || flash != null || controlBanner != null ||
            order.any { it.id !in windowed && !it.blank },
    )
}
