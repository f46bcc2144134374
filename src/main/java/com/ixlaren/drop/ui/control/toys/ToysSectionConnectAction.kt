/*
 * Stores what a Connect tap on one toy needs. When invoked as a no-argument function, it passes
 * ToyTap.Connect for the stored key, along with everything else, to `ToysSection$step`.
 */
package com.ixlaren.drop.ui.control.toys

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Apart from key, the fields match those of ToysSectionScanAction, and all of them go to the step
 * unchanged.
 */
class ToysSectionConnectAction(
    private val context: Context,
    private val builtin: Boolean,
    private val premium: Boolean,
    private val nearby: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val notifications: ManagedActivityResultLauncher<String, Boolean>,
    private val vm: ToysViewModel,
    private val connecting: SnapshotStateMap<String, Boolean>,
    private val notificationsAsked: MutableState<Boolean>,
    private val next: MutableState<ToyTap?>,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        `ToysSection$step`(context, builtin, premium, nearby, notifications, vm, connecting, notificationsAsked, next, ToyTap.Connect(key))
    }
}
