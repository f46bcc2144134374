/*
 * Turns a scan or Bluetooth button tap into a ToyTap and passes it, with the stored launchers,
 * view model and shared state, to `ToysSection$step`.
 */
package com.ixlaren.drop.ui.control.toys

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Starts a scan (kinds 0 and 1) or switches Bluetooth on (any other kind). */
class ToysSectionScanAction(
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
) : () -> Unit {
    override fun invoke() {
        // Kinds 0 and 1 give the same tap and differ only in which scan button, locked or plain,
        // built the action; kind 2 comes from the Turn on button.
        val tap = when (kind) {
            0, 1 -> ToyTap.Scan
            else -> ToyTap.BluetoothOn
        }
        `ToysSection$step`(context, builtin, premium, nearby, notifications, vm, connecting, notificationsAsked, next, tap)
    }
}
