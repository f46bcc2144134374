/*
 * Keeps the suspended state of ProfileRepositoryImpl.store, carrying a Mutex and an Int slot
 * alongside label and result. Each resume stores the result, sets label's sign bit, and calls
 * store again with itself.
 */
package com.ixlaren.drop.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

import kotlinx.coroutines.sync.Mutex

class StoreContinuation(
    private val owner: ProfileRepositoryImpl,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var savedInt: Int = 0

    var mutex: Mutex? = null

    var label: Int = 0

    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.store(this)
    }
}
