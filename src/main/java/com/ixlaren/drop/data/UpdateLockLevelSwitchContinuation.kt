/*
 * Continuation for ProfileRepositoryImpl.updateLockLevelSwitch. Each resume stores the result,
 * sets label's sign bit, and re-enters with two null arguments. COROUTINE_SUSPENDED passes
 * through, and any other return is wrapped in Result.success.
 */
package com.ixlaren.drop.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

class UpdateLockLevelSwitchContinuation(
    private val owner: ProfileRepositoryImpl,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0

    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        val value = owner.updateLockLevelSwitch(null, null, this)
        if (value === COROUTINE_SUSPENDED) return value
        return Result.success(value)
    }
}
