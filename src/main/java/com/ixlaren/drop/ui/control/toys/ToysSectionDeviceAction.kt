/*
 * Handles the forget and disconnect taps for the selected toy. Both paths release the key with
 * letGo and reach the engine's hub only when an engine exists. They then nudge the toys object and
 * clear the selection.
 */
package com.ixlaren.drop.ui.control.toys

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.toys.ToyDevice
import kotlinx.coroutines.launch

/** Forgets (kind 0) or disconnects (any other kind) a toy, then clears the selected device. */
class ToysSectionDeviceAction(
    private val model: ToysViewModel,
    private val device: ToyDevice,
    private val state: MutableState<ToyDevice?>,
    private val kind: Int,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> {
                val key = device.key
                val toys = model.toys
                toys.letGo(key)
                val engine = toys.engine
                if (engine != null) {
                    engine.hub.forget(key)
                }
                // forgetKnown runs in a new coroutine on toys.scope, so the nudge and the cleared
                // selection can happen before it finishes.
                toys.scope.launch { toys.forgetKnown(key) }
                toys.nudge()
                state.value = null
            }
            else -> {
                val key = device.key
                val toys = model.toys
                toys.letGo(key)
                val engine = toys.engine
                // With no engine the hub call is skipped, but letGo, nudge and clearing the
                // selection still run.
                if (engine != null) {
                    engine.hub.disconnect(key)
                }
                toys.nudge()
                state.value = null
            }
        }
    }
}
