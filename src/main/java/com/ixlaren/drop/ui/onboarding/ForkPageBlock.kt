package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.Composable

import com.ixlaren.drop.ui.components.FrostRadio
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.StatusDot
import com.ixlaren.drop.ui.components.StatusTone

/**
 * One composable backs three bodies over the same ready flag: kind 0 draws a radio, 1 a
 * toggle, and any other value a status dot.
 */
@Composable
fun ForkPageBlock(kind: Int, ready: Boolean) {
        // Selects which body runs.
        when (kind) {
            0 -> {
                    FrostRadio(ready, null)
            }
            1 -> {
                    FrostToggle(ready, null)
            }
            else -> {
                    if (ready) {
                        // Each branch draws its own dot, so flipping ready replaces one dot
                        // with the other.
                        StatusDot("ready", tone = StatusTone.Ok)
                    } else {
                        StatusDot("seen", tone = StatusTone.Off)
                    }
            }
        }
}
