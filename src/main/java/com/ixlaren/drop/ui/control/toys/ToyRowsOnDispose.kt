/*
 * Undoes a lifecycle observer registration when its effect leaves composition: the observer is
 * removed from owner first, then onShown(false) is sent only if shown still records true.
 */
package com.ixlaren.drop.ui.control.toys

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref.BooleanRef

class ToyRowsOnDispose(val owner: LifecycleOwner, val observer: LifecycleEventObserver, val shown: BooleanRef, val onShown: (Boolean) -> Unit) : DisposableEffectResult {

    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        if (shown.element) onShown.invoke(false)
    }

}
