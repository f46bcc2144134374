/*
 * Keeps the state of a suspended MappingCollector.emit call. On resume it saves the result, sets
 * label's sign bit, and re-enters emit with a null value and itself.
 */
package com.ixlaren.drop.data

import com.ixlaren.drop.ui.MappingCollector

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class MappingEmitContinuation3(
    private val owner: MappingCollector,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0

    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.emit(null, this)
    }
}
