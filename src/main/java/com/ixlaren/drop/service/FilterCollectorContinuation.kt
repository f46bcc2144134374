package com.ixlaren.drop.service

import com.ixlaren.drop.ui.MappedCollector

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Resumes [owner]'s emit; the high label bit marks the call as a resumption. */
class FilterCollectorContinuation(private val owner: MappedCollector, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(`$result`: Any?): Any? {
        // emit is called with a null value, so the resumed result must be stored here before it
        // runs again.
        result = `$result`
        label = label or Int.MIN_VALUE
        return owner.emit(null, this)
    }
}
