package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.DefaultDebugIndication.DefaultDebugIndicationInstance
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.node.invalidateDraw

import kotlin.jvm.internal.Ref.IntRef

import kotlinx.coroutines.flow.FlowCollector

internal class InteractionCounter(
    private val press: IntRef,
    private val hover: IntRef,
    private val focus: IntRef,
    private val instance: DefaultDebugIndicationInstance,
) : FlowCollector<Interaction> {
    /**
     * Counters track outstanding interactions, so a state stays on while any source still holds
     * it.
     */
    override suspend fun emit(value: Interaction) {
        val interaction = value
        if (interaction is PressInteraction.Press) {
            press.element++
        } else if (interaction is PressInteraction.Release) {
            press.element--
        } else if (interaction is PressInteraction.Cancel) {
            // Cancel ends a press just as Release does, so both decrement.
            press.element--
        } else if (interaction is HoverInteraction.Enter) {
            hover.element++
        } else if (interaction is HoverInteraction.Exit) {
            hover.element--
        } else if (interaction is FocusInteraction.Focus) {
            focus.element++
        } else if (interaction is FocusInteraction.Unfocus) {
            focus.element--
        }
        // For example, two Press and one Release leave press at 1, so the indication stays
        // pressed.
        val pressed: Boolean = press.element > 0
        val hovered: Boolean = hover.element > 0
        val focused: Boolean = focus.element > 0
        val d: DefaultDebugIndicationInstance = instance
        // Redraw only when one of the states actually changed.
        var invalidate = false
        if (d.isPressed != pressed) {
            d.isPressed = pressed
            invalidate = true
        }
        if (d.isHovered != hovered) {
            d.isHovered = hovered
            invalidate = true
        }
        if (d.isFocused != focused) {
            d.isFocused = focused
            invalidate = true
        }
        // One invalidation covers any number of changed flags.
        if (invalidate) d.invalidateDraw()
    }
}
