package com.ixlaren.drop.ui.control.toys

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Tells [action] true while the screen is started and false when it stops or leaves composition
 * (false only after a true).
 */
@Composable
fun WhileStarted(action: (Boolean) -> Unit) {
    val owner = LocalLifecycleOwner.current
    val current = rememberUpdatedState(action)
    DisposableEffect(owner) {
        var shown = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START && !shown) { shown = true; current.value(true) }
            if (event == Lifecycle.Event.ON_STOP && shown) { shown = false; current.value(false) }
        }
        owner.lifecycle.addObserver(observer)
        onDispose {
            owner.lifecycle.removeObserver(observer)
            if (shown) current.value(false)
        }
    }
}
