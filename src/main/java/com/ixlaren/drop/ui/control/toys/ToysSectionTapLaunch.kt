package com.ixlaren.drop.ui.control.toys

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Runs the step for the pending tap, if there is one. */
suspend fun toysSectionTapLaunch(
    context: Context,
    builtin: Boolean,
    premium: Boolean,
    nearby: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    vm: ToysViewModel,
    connecting: SnapshotStateMap<String, Boolean>,
    notificationsAsked: MutableState<Boolean>,
    next: MutableState<ToyTap?>,
) { next.value?.let { t -> `ToysSection$step`(context, builtin, premium, nearby, notifications, vm, connecting, notificationsAsked, next, t) } }
