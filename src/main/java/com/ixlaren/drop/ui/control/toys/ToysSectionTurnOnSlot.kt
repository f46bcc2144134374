/*
 * Serves two roles behind one two-argument function type. Kind 0 runs the Turn on button as
 * composable content with a composer and flags, then returns Unit. Any other kind maps a toy's key
 * and connected state to a slot value for its row. The not-connected slot reuses
 * ToysSectionScanButton with a key and no snapshot, which draws the Connect button.
 */
package com.ixlaren.drop.ui.control.toys

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.FrostButton

/**
 * Kind 0 draws the "Turn on" button; any other kind picks the trailing slot of a toy row
 * from its key and whether it is connected.
 */
class ToysSectionTurnOnSlot(
    private val context: Context,
    private val builtin: Boolean,
    private val premium: Boolean,
    private val nearby: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val notifications: ManagedActivityResultLauncher<String, Boolean>,
    private val vm: ToysViewModel,
    private val connecting: SnapshotStateMap<String, Boolean>,
    private val notificationsAsked: MutableState<Boolean>,
    private val next: MutableState<ToyTap?>,
    private val kind: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(
        first: Any?,
        second: Any?,
    ): Any? {
        // Both arguments are cast by kind, so passing a key and a Boolean to kind 0, or the
        // reverse, throws ClassCastException.
        when (kind) {
            0 -> {
                // The composable content, run with the composer ([first]) and flags ([second]).
                val content: @Composable () -> Unit = {
                // One tap switches Bluetooth on.
                val onTurnOn = remember(context, builtin, premium, nearby, notifications, vm) {
                    // Kind 2 makes the action produce ToyTap.BluetoothOn.
                    ToysSectionScanAction(
                        context,
                        builtin,
                        premium,
                        nearby,
                        notifications,
                        vm,
                        connecting,
                        notificationsAsked,
                        next,
                        2,
                    )
                }
                FrostButton(
                    "Turn on",
                    onTurnOn,
                    size = ButtonSize.Small,
                )
                }
                @Suppress("UNCHECKED_CAST")
                (content as (Composer, Int) -> Unit)(first as Composer, second as Int)
                return Unit
            }
            else -> {
                val key = first as String
                val connected = second as Boolean
                // A key in the connecting map takes precedence over connected: if both are true,
                // the result is connectingSlot. A missing entry counts as not connecting.
                return if (connecting[key] == true) {
                    connectingSlot
                } else if (connected) {
                    connectedSlot
                } else {
                    // Every call that reaches this branch builds a new lambda instance wrapping a
                    // Connect button for this key.
                    composableLambdaInstance(
                        573547802,
                        true,
                        ToysSectionScanButton(context, builtin, premium, nearby, notifications, vm, connecting, notificationsAsked, next, null, key),
                    )
                }
            }
        }
    }
}
