package com.ixlaren.drop.ui.control.toys

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref.BooleanRef

/**
 * Tells [action] true while the screen is started and false when it stops or leaves composition
 * (false only after a true).
 */
@Composable
fun WhileStarted(action: (Boolean) -> Unit) {
    val owner = LocalLifecycleOwner.current
    val current = rememberUpdatedState(action)
    DisposableEffect(owner) {
        val shown = BooleanRef()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START && !shown.element) { shown.element = true; current.value(true) }
            if (event == Lifecycle.Event.ON_STOP && shown.element) { shown.element = false; current.value(false) }
        }
        owner.lifecycle.addObserver(observer)
        ToyRowsOnDispose(owner, observer, shown) { current.value(it) }
    }
}
