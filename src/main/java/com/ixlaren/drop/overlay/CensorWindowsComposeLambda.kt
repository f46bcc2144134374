/*
 * Holds one effect instance, its leaving flag and tap callback, so
 * CensorWindows.CensorWindowContent can be invoked later as a composable function.
 */
package com.ixlaren.drop.overlay

import androidx.compose.runtime.Composable

/**
 * Composes [CensorWindows.CensorWindowContent] for one effect instance.
 */
internal class CensorWindowsComposeLambda(
    private val windows: CensorWindows,
    private val state: EffectInstance,
    private val leaving: Boolean,
    private val onTap: () -> androidx.compose.ui.unit.IntOffset,
) {
    @Composable
    operator fun invoke() {
        // Every call passes the same three values fixed at construction.
        windows.CensorWindowContent(state, leaving, onTap)
    }
}
