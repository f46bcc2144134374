package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.ui.components.FrostToggle

// The push toggle of a notification step's fields.
fun notifyPushToggle(
    notification: DoStep.SendNotification,
    onChange: (DoStep.SendNotification) -> Unit,
): @Composable () -> Unit = {
    val onPush = remember(onChange, notification) { NotifyFieldSetter(true, notification, onChange) }
    FrostToggle(notification.push, onPush)
}
