@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.ixlaren.drop.ui.effects

import com.ixlaren.drop.ui.home.HomeViewModelMapCollector
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Resumes a suspended [HomeViewModelMapCollector.emit] call. */
class EffectEditorScreenContinuation(
    @JvmField val collector: HomeViewModelMapCollector,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    /**
     * Marks the point where emit resumes; the sign bit set in invokeSuspend tells emit this is a
     * resumption.
     */
    @JvmField
    var label: Int = 0

    @JvmField
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Keeps the unwrapped value so emit can read it from this continuation.
        this.result = result.value
        // Flags the call below as a resumption of the stored state.
        label = label or Int.MIN_VALUE
        // Passes null as the value; emit must take its state from this continuation.
        return (collector::emit as (Any?, Continuation<Any?>) -> Any?)(null, this)
    }
}
